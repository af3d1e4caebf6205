/*
 * Runs a modal login flow against the Commander gateway service: the user enters credentials,
 * connects, picks one of the returned licenses and confirms a network name. Edits to the username
 * or password fields enable Connect. A mouse release on Connect calls the service's login, parses
 * its JSON reply and either reports the error or fills the license drop-down, keeping each
 * license's JSON in a map keyed by its display text. OK stores the network name, sends the chosen
 * license's JSON to setActiveLicense and closes with result 1, while Cancel closes with result 2.
 * Widget events reach the do-handler methods through Actions wired with linkTo.
 */
package com.obnenia.commander.gateway.ui;

import com.obnenia.commander.gateway.BKmcCommanderGatewayService;
import com.obnenia.commander.gateway.BKmcCredentials;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import java.util.HashMap;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.util.UiLexicon;

/**
 * Login dialog for gaining Commander access
 *
 */
public class BKmcCommanderGatewayLoginDialog extends BDialog
{

        /** Action for handling onDataModified event */
        public static final Action handleUserNameModified = newAction( 0,
                        new BWidgetEvent(), null );

        /**
         * Dispatch handleUserNameModified method call.
         *
         * @param widgetEvent widgetEvent of a BWidget Action
         */
        public void handleUserNameModified( BWidgetEvent widgetEvent )
        {
                // Going through invoke lets the framework route the action to
                // doHandleUserNameModified instead of calling it directly.
                this.invoke( handleUserNameModified, widgetEvent, null );
        }

        /** Action for handling onDataModified event */
        public static final Action handlePasswordModified = newAction( 0,
                        new BWidgetEvent(), null );

        /**
         * Dispatch handlePasswordModified method call.
         *
         * @param widgetEvent widgetEvent of a BWidget Action
         */
        public void handlePasswordModified( BWidgetEvent widgetEvent )
        {
                this.invoke( handlePasswordModified, widgetEvent, null );
        }

        /** Action for handling mouse press event */
        public static final Action handleConnect = newAction( 0,
                        new BMouseEvent(), null );

        /**
         * Dispatch handleConnect method call.
         *
         * @param event mouse event of a BWidget Action
         */
        public void handleConnect( BMouseEvent event )
        {
                this.invoke( handleConnect, event, null );
        }
        
        /** Action for handling value modified event */
        public static final Action handleLicenseModified = newAction( 0, new BWidgetEvent(), null );

        /**
         * Dispatch handleLicenseModified method call.
         *
         * @param widgetEvent widgetEvent of a BWidget Action
         */
        public void handleLicenseModified( BWidgetEvent widgetEvent )
        {
                this.invoke( handleLicenseModified, widgetEvent, null );
        }

        @Override
        public Type getType()
        {
                return TYPE;
        }

        public static final Type TYPE = Sys
                        .loadType( BKmcCommanderGatewayLoginDialog.class );

        /** Hide default constructor */
        public BKmcCommanderGatewayLoginDialog()
        {
                // The no-argument constructor always throws, so a usable dialog can only come from
                // the three-argument constructor, which supplies the service the handlers need.
                throw new IllegalStateException();
        }

        /**
         * Constructor for this class depending on the three parameters.
         *
         * @param owner   owning widget
         * @param service KMC Commander Gateway service
         * @param title   title to be used for dialog box
         */
        public BKmcCommanderGatewayLoginDialog( BWidget owner,
                        BKmcCommanderGatewayService service, String title )
        {
                // The third argument requests a modal dialog.
                super( owner, title, true );

                _service = service;

                _ok = new Ok( this );
                _cancel = new Cancel( this );

                BGridPane actions = new BGridPane();
                actions.setColumnAlign( BHalign.fill );
                actions.setUniformColumnWidth( true );
                _okButton = new BButton( _ok );
                // OK starts disabled and is enabled only by a login that returns at least one
                // license or by a change in the license selection.
                _okButton.setEnabled( false );
                actions.add( null, _okButton );
                actions.add( null, new BButton( _cancel ) );

                BEdgePane pane = new BEdgePane();
                // getMiddlePane creates every input field, so it must run before the network name
                // text field is filled in further down.
                pane.setCenter( new BBorderPane( getMiddlePane(), BBorder.none, BInsets.make( 0, 0, 0, 0 ) ) );
                
                BScrollPane scrollPane = new BScrollPane( pane );
                
                BEdgePane content = new BEdgePane();
                BBorderPane center = new BBorderPane(scrollPane);
                content.setCenter( center );
                BBorderPane bottom = new BBorderPane(actions, 0, 10, 10, 10);
                content.setBottom( bottom );

                setContent( content);

                // Falls back to the station name when the service has no network name or only
                // whitespace; for example "  " trims to empty, so the station name is shown
                // instead.
                String networkName = _service.getNetworkName();
                if ( ( networkName == null ) || networkName.trim().isEmpty() )
                {
                        networkName = _service.getStationName().getString();
                }
                _networkNameTextField.setText( networkName );
        }
        
        /**
         * Middle is custom to each view.
         * @return The center of the screen.
         */
        protected BWidget getMiddlePane()
        {
                // Three-column grid filled row by row. Blank labels pad the rows that have no
                // third widget, so each label, field and extra cell stays in line; the Connect
                // button takes the third cell of the password row.
                BGridPane upGrid = new BGridPane( 3 );
                
                upGrid.add( null, new BLabel( "Username: " ) );
                _userNameTextField = new BTextField();
                _userNameTextField.setVisibleColumns( 50 );
                // Each keystroke fires textModified, which dispatches handleUserNameModified and
                // enables Connect.
                linkTo( _userNameTextField, BTextField.textModified,
                                handleUserNameModified );
                upGrid.add( null, _userNameTextField );
                upGrid.add( null, new BLabel( "" ) );

                upGrid.add( null, new BLabel( "Password: " ) );
                _password = new BPasswordFE();
                _password.setReadonly( false );
                _password.setSize( 400, 20 );
                // Changes in the password editor enable Connect the same way the username field
                // does.
                linkTo( _password, BPasswordFE.modified, handlePasswordModified );
                upGrid.add( null, _password );

                _connectButton = new BButton();
                _connectButton.setText( "Connect" );
                _connectButton.setButtonStyle( BButtonStyle.toolBar );
                _connectButton.setBackground( BBrush.makeSolid( BColor.silver ) );
                _connectButton.setImage( BImage.make( BOrd.make( "module://icons/x16/connections.png" ) ) );
                // Connect stays disabled until either the username or the password field is
                // edited.
                _connectButton.setEnabled( false );
                linkTo( _connectButton, BButton.mouseEvent, handleConnect );
                upGrid.add( null, _connectButton );

                upGrid.add( null, new BLabel( "Status: " ) );
                _statusTextField = new BTextField( "none" );
                _statusTextField.setVisibleColumns( 50 );
                _statusTextField.setEditable( false );
                upGrid.add( null, _statusTextField );

                upGrid.add( null, new BLabel( "" ) );
                upGrid.add( null, new BLabel( "Commander Network Name:" ) );
                _networkNameTextField = new BTextField();
                _networkNameTextField.setVisibleColumns( 50 );
                _networkNameTextField.setEditable( false );
                upGrid.add( null, _networkNameTextField );

                upGrid.add( null, new BLabel( "" ) );
                upGrid.add( null, new BLabel( "License: " ) );
                _licenseSelector = new BListDropDown();
                _licenseSelector.setSize( 200, 20 );
                _licenseSelector.setPreferredSize( 200, 20 );
                // The selector is locked and shows a single placeholder at index 0 until a login
                // succeeds.
                _licenseSelector.setEnabled( false );
                _licenseSelector.getList().addItem( "Login to select" );
                _licenseSelector.setSelectedIndex( 0 );
                // Both a value change and a list action route to the same handler, so any way of
                // picking a license enables OK.
                linkTo( _licenseSelector, BListDropDown.valueModified, handleLicenseModified );
                linkTo( _licenseSelector, BListDropDown.listActionPerformed, handleLicenseModified );
                upGrid.add( null, _licenseSelector );
                
                BLabel detailsLabel = new BLabel( "Commander Connection Details" );
                detailsLabel.setForeground( BKmcCommanderGatewaySetupView.blue );
                detailsLabel.setFont( BFont.make("sans-serif", 11.0, 1 ) );
                
                BBorderPane upGridSection = new BBorderPane();
                upGridSection.setMargin( BInsets.make( 0, 0, 0, 0 ) );
                upGridSection.setContent(upGrid);
                
                BGridPane credentialsGrid = new BGridPane( 1 );
                credentialsGrid.setHalign( BHalign.left );
                credentialsGrid.add( null, detailsLabel );
                credentialsGrid.add( null, upGridSection  );
                
                BBorderPane credentialsBorderPane = new BBorderPane();
                credentialsBorderPane.setMargin( BInsets.make( 5, 0, 0, 10 ) );
                credentialsBorderPane.setContent( credentialsGrid  );
                
                return credentialsBorderPane;
        }
        
        public void doHandleUserNameModified( BWidgetEvent widgetEvent )
        {
                // Any edit enables Connect, whatever the field now holds, so a login can be
                // attempted with an empty username.
                _connectButton.setEnabled( true );
        }
        
        public void doHandlePasswordModified( BWidgetEvent widgetEvent )
        {
                _connectButton.setEnabled( true );
        }
        
        public void doHandleConnect( BMouseEvent event )
        {
                // Only a mouse release starts a login. Other events from the button are ignored.
                if ( event.getId() == BMouseEvent.MOUSE_RELEASED )
                {
                        // The password is read from the text field inside the password editor.
                        // Login is a blocking call whose reply is a JSON string with a "response"
                        // field and either "message" or "results".
                        BString jsonResponse = _service.login( new BKmcCredentials( _userNameTextField.getText(), BPassword.make( ( (BTextField) ( _password.getContent() ) ).getText() ) ) );
                        
                        JSONTokener tokener = new JSONTokener( jsonResponse.getString() );
                        JSONObject responseObject = new JSONObject( tokener );
                        // An error reply shows the message in the status field and in an error
                        // dialog, then returns, leaving the earlier license list and button states
                        // as they were.
                        if ( responseObject.getString( "response" ).equals( BKmcCommanderGatewayService.RESPONSE_ERROR ) )
                        {
                                String errorMessage = "Login failed: " + responseObject.getString( "message" );
                                _statusTextField.setText( errorMessage );
                                // The message is wrapped by addLineBreaks so that long server text
                                // does not produce an overly wide dialog.
                                BDialog.error( getShell(), addLineBreaks( errorMessage ) );
                                return;
                        }
                        
                        _statusTextField.setText( "Connected" );
                        // Clearing both the map and the list makes a repeated Connect replace the
                        // earlier licenses rather than append to them.
                        _availableLicenses.clear();
                        _licenseSelector.getList().removeAllItems();
    
                        JSONArray licenseArray = responseObject.getJSONArray( "results" );
                        for ( int i = 0; i < licenseArray.length(); i++)
                        {
                                JSONObject license = (JSONObject) licenseArray.get( i );
                                // The display text joins name and project, e.g. "Pro" and "Plant
                                // A" give "Pro -- Plant A". The same text is the map key, so two
                                // licenses with equal text share one map entry (the later one)
                                // while the list shows both.
                                String licenseEntry = license.getString( "licensename" ) + " -- " + license.getString( "projectName" );
                                _licenseSelector.getList().addItem( licenseEntry );
                                _availableLicenses.put( licenseEntry, license );
                        }
                        // After a successful login Connect stays disabled until a credential field
                        // is edited again.
                        _connectButton.setEnabled( false );
                        if ( licenseArray.length() > 0 )
                        {
                                _licenseSelector.setEnabled( true );
                                _networkNameTextField.setEditable( true );
                                if ( _licenseSelector.getList().getItemCount() > 0 )
                                {
                                        // The first license is preselected, so OK can be pressed
                                        // without touching the drop-down.
                                        _licenseSelector.setSelectedIndex( 0 );
                                        _okButton.setEnabled( true );
                                }
                        } else
                        {
                                // With no licenses returned, the selector shows an explanatory
                                // placeholder and OK stays disabled.
                                _licenseSelector.setEnabled( false );
                                _licenseSelector.getList().addItem( "This user does not have any available licenses." );
                                _licenseSelector.setSelectedIndex( 0 );
                                _okButton.setEnabled( false );
                        }
                }
        }

        private String addLineBreaks( String errorMessage )
    {
        // Splits the message into 80-character pieces joined by newlines. A 170-character message
        // gives pieces of 80, 80 and 10 characters with two newlines; an empty message gives an
        // empty string because the loop never runs.
        int chunk = 80;
        String wrappedMessage = "";
        String delimiter = "";
        for ( int appended = 0; appended < errorMessage.length(); appended += chunk )
        {
            int remaining = errorMessage.length() - appended;
            wrappedMessage += delimiter + errorMessage.substring( appended, appended + ( remaining > chunk ? chunk : remaining ) );
            delimiter = "\n";
        }
        return wrappedMessage;
    }

        /**
         * Triggered when the license selection changes; enables the OK button.
         *
         * @param widgetEvent widget event of the Action
         */
        public void doHandleLicenseModified( BWidgetEvent widgetEvent )
        {
                // Any selection change enables OK, whichever entry is chosen.
                _okButton.setEnabled( true );
        }

        public int getResult()
        {
                // 1 after OK, 2 after Cancel, and the int default of 0 if neither command has
                // closed the dialog.
                return result;
        }

        class Ok extends Command
        {
                Ok( BWidget owner )
                {
                        super( owner, UiLexicon.bajaui().getText( "dialog.ok" ) );
                }

                public CommandArtifact doInvoke()
                {
                        // When nothing is selected, the network name and license steps are skipped
                        // and the dialog still closes with result 1.
                        Object selectedItem = _licenseSelector.getSelectedItem();
                        if ( selectedItem != null )
                        {
                                String networkName = _networkNameTextField.getText();
                                // Only an exactly empty string is rejected; whitespace passes.
                                // Returning null without closing keeps the dialog open so the user
                                // can correct the name.
                                if (networkName.isEmpty())
                                {
                                    // The error dialog is raised only while this dialog is on
                                    // screen.
                                    if ( BKmcCommanderGatewayLoginDialog.this.isShowing() )
                                        {
                                                BDialog.error( getShell(), "Network name may not be an empty string" );
                                        }
                                    return null;
                                }
                                
                                // The network name is stored before the license is registered, so
                                // it stays set on the service even if registration then fails.
                                _service.setNetworkName( networkName );
                                // Gets back the license JSON stored under the same display text
                                // during Connect and sends it to the service as a string.
                                JSONObject licenseJson = _availableLicenses.get( selectedItem.toString());
                                BString jsonResponse = _service.setActiveLicense( BString.make( licenseJson.toString() ) );
                                
                                JSONTokener tokener = new JSONTokener( jsonResponse.getString() );
                                JSONObject responseObject = new JSONObject( tokener );
                                if ( responseObject.getString( "response" ).equals( BKmcCommanderGatewayService.RESPONSE_ERROR ) )
                                {
                                        // On a registration error the dialog stays open with
                                        // result unchanged, so the user can choose another license
                                        // or cancel.
                                        if ( BKmcCommanderGatewayLoginDialog.this.isShowing() )
                                        {
                                                BDialog.error( getShell(), "License registration failed: " + responseObject.getString( "message" ));
                                        }
                                        return null;
                                }
                        }
                        
                        // Result 1 tells the caller that OK completed; it is set before close so
                        // the value is in place once the dialog is gone.
                        result = 1;
                        BKmcCommanderGatewayLoginDialog.this.close();
                        return null;
                }
        }

        class Cancel extends Command
        {
                Cancel( BWidget owner )
                {
                        super( owner, UiLexicon.bajaui().getText( "dialog.cancel" ) );
                }

                public CommandArtifact doInvoke()
                {
                        // Result 2 marks a cancel; nothing is sent to the service.
                        result = 2;
                        BKmcCommanderGatewayLoginDialog.this.close();
                        return null;
                }
        }

        private BKmcCommanderGatewayService _service = null;
        private BTextField _userNameTextField = null;
        private BPasswordFE _password = null;
        private BButton _connectButton = null;
        private BTextField _statusTextField = null;
        private BTextField _networkNameTextField = null;
        private BListDropDown _licenseSelector = null;
        private int result;
        /**
         * Maps each drop-down display string to its license JSON. It is filled by doHandleConnect
         * and read by Ok, which needs the full object rather than the display text.
         */
        private HashMap< String, JSONObject > _availableLicenses = new HashMap<>();

        private Command _ok = null;
        private Command _cancel = null;
        private BButton _okButton = null;
}
