/*
 * Modal dialog that logs a user into Commander through the gateway service and registers one of
 * that user's licenses. Editing username or password enables Connect; releasing the mouse on
 * Connect calls service.login and parses its JSON reply. On success the drop-down is filled with
 * the returned licenses, each mapped from its display text to its JSON in _availableLicenses, and
 * the network name and OK become usable. The OK command validates the network name, stores it on
 * the service and sends the chosen license's JSON to setActiveLicense, closing with result 1;
 * Cancel closes with result 2. Widget events reach the doHandle methods through the action slots
 * wired with linkTo.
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

public class BKmcCommanderGatewayLoginDialog extends BDialog
{
  /*-
   class BKmcCommanderGatewayLoginDialog
   {
     properties
     {
     }
     
     actions
     {
       handleUserNameModified( event : BWidgetEvent )
       handlePasswordModified( event : BWidgetEvent )
       handleConnect( event : BMouseEvent )
       handleLicenseModified( event : BWidgetEvent )
     }
   }
    -*/

  public void handleUserNameModified(BWidgetEvent event) { invoke(handleUserNameModified, event, null); }

  /**
   * Each action is a link target for a widget event; invoking it dispatches to the matching
   * doHandle method below.
   */
  public static final Action handleUserNameModified = newAction(0, new BWidgetEvent(), null);

  public void handlePasswordModified(BWidgetEvent event) { invoke(handlePasswordModified, event, null); }

  public static final Action handlePasswordModified = newAction(0, new BWidgetEvent(), null);

  public void handleConnect(BMouseEvent event) { invoke(handleConnect, event, null); }

  public static final Action handleConnect = newAction(0, new BMouseEvent(), null);

  public void handleLicenseModified(BWidgetEvent event) { invoke(handleLicenseModified, event, null); }

  public static final Action handleLicenseModified = newAction(0, new BWidgetEvent(), null);

  //region Class
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BKmcCommanderGatewayLoginDialog.class);
  //endregion
  
  public BKmcCommanderGatewayLoginDialog()
  {
    // The no-argument form always throws, so the dialog must be built with an owner, a service and
    // a title.
    throw new IllegalStateException();
  }
  
  public BKmcCommanderGatewayLoginDialog(BWidget owner, BKmcCommanderGatewayService service, String title)
  {
    super(owner, title, true);
    
    _service = service;
    _ok = new Ok(this);
    _cancel = new Cancel(this);
    
    BGridPane actions = new BGridPane();
    actions.setColumnAlign(BHalign.fill);
    actions.setUniformColumnWidth(true);
    
    _okButton = new BButton(_ok);
    // OK stays disabled until a login returns at least one license or the license selection
    // changes.
    _okButton.setEnabled(false);
    
    actions.add(null, _okButton);
    actions.add(null, new BButton(_cancel));
    
    BEdgePane pane = new BEdgePane();
    pane.setCenter(new BBorderPane(getMiddlePane(), BBorder.none, BInsets.make(0.0,0.0,0.0,0.0)));
    
    BScrollPane scrollPane = new BScrollPane(pane);
    scrollPane.setViewportBackground(BKmcCommanderGatewaySetupView.specialBodyGray);
    
    final BEdgePane content = new BEdgePane();
      
      BBorderPane center = new BBorderPane(scrollPane);
      center.setFill(BKmcCommanderGatewaySetupView.specialBodyGray);
      
    content.setCenter(center);
    
      BBorderPane bottom = new BBorderPane(actions, 0.0, 10.0, 10.0, 10.0);
      bottom.setFill(BKmcCommanderGatewaySetupView.specialBodyGray);
      
    content.setBottom(bottom);
      
    setContent(content);
    
    //Default the Commander network name field with the station
    //  name when no network name is set yet
    String networkName = _service.getNetworkName();
    if(networkName == null || networkName.trim().isEmpty())
    {
      networkName = _service.getStationName().getString();
    }
    // Must run after getMiddlePane, which creates this field; moving it earlier would hit a null
    // field.
    _networkNameTextField.setText(networkName);
  }
  
  protected BWidget getMiddlePane()
  {
    // Three cells per row: label, input, then the Connect button or a blank label; the license
    // row, last, fills only two.
    BGridPane upGrid = new BGridPane(3);
    
      upGrid.add(null, new BLabel("Username: "));

        _userNameTextField = new BTextField();
        _userNameTextField.setVisibleColumns(50);
        linkTo(_userNameTextField, BTextField.textModified, handleUserNameModified);

      upGrid.add(null, _userNameTextField);  
      upGrid.add(null, new BLabel(""));
      upGrid.add(null, new BLabel("Password: "));
      
      _password = new BPasswordFE();
      // The field editor is editable, so its modified event can enable Connect.
      _password.setReadonly(false);
      _password.setSize(400, 20);
      linkTo(_password, BPasswordFE.modified, handlePasswordModified);
      
      upGrid.add(null, _password);
      
      _connectButton = new BButton();
      _connectButton.setText("Connect");
      _connectButton.setButtonStyle(BButtonStyle.toolBar);
      _connectButton.setBackground(BBrush.makeSolid(BColor.silver));
      _connectButton.setImage(BImage.make(BOrd.make("module://icons/x16/connections.png")));
      // Connect starts disabled and is enabled by the first edit to the username or password.
      _connectButton.setEnabled(false);
      linkTo(_connectButton, BButton.mouseEvent, handleConnect);
      
      upGrid.add(null, _connectButton);
      upGrid.add(null, new BLabel("Status: "));
      
        _statusTextField = new BTextField("none");
        _statusTextField.setVisibleColumns(50);
        _statusTextField.setEditable(false);
        
      upGrid.add(null, _statusTextField);  
      upGrid.add(null, new BLabel(""));
      upGrid.add(null, new BLabel("Commander Network Name:"));
      
        _networkNameTextField = new BTextField();
        _networkNameTextField.setVisibleColumns(50);
        // Read-only until a login returns at least one license.
        _networkNameTextField.setEditable(false);
        
      upGrid.add(null,_networkNameTextField);
      
      
      upGrid.add(null, new BLabel(""));
      upGrid.add(null, new BLabel("License: "));

        _licenseSelector = new BListDropDown();
        _licenseSelector.setSize(200, 20);
        _licenseSelector.setPreferredSize(200, 20);
        _licenseSelector.setEnabled(false);
        // This placeholder is not a key in _availableLicenses; it only fills the list before
        // login.
        _licenseSelector.getList().addItem("Login to select");
        _licenseSelector.setSelectedIndex(0);
        linkTo(_licenseSelector, BListDropDown.valueModified, handleLicenseModified);
        // Both a value change and a list action route to the same handler, so either way of
        // choosing enables OK.
        linkTo(_licenseSelector, BListDropDown.listActionPerformed, handleLicenseModified);
        
      upGrid.add(null, _licenseSelector);
      
      
    BLabel detailsLabel = new BLabel("Commander Connection Details");
    detailsLabel.setForeground(BKmcCommanderGatewaySetupView.blue);
    detailsLabel.setFont(BFont.make("sans-serif", 11.0, 1));
    
    BBorderPane upGridSection = new BBorderPane();
    upGridSection.setMargin(BInsets.make(0.0,0.0,0.0,0.0));
    upGridSection.setContent(upGrid);
    
    BGridPane credentialsGrid  = new BGridPane(1);
    credentialsGrid.setHalign(BHalign.left);
    
      credentialsGrid.add(null, detailsLabel);
      credentialsGrid.add(null,  upGridSection);
    
    BBorderPane credentialsBorderPane = new BBorderPane();
    credentialsBorderPane.setMargin(BInsets.make(5.0,0.0,0.0,10.0));
    credentialsBorderPane.setContent(credentialsGrid);
    
    return credentialsBorderPane;
  }
  
  public void doHandleUserNameModified(BWidgetEvent event)
  {
    // Any edit enables Connect, even one that leaves the field empty.
    _connectButton.setEnabled(true);
  }
  
  public void doHandlePasswordModified(BWidgetEvent event)
  {
    _connectButton.setEnabled(true);
  }
  
  public void doHandleConnect(BMouseEvent event)
  {
    // Only react to a mouse release
    if (event.getId() != BMouseEvent.MOUSE_RELEASED) return;
    
    // The password text is read from the field editor's inner text field; the service answers with
    // a JSON string.
    BString jsonResponse = _service.login(new BKmcCredentials(_userNameTextField.getText(), BPassword.make(((BTextField)_password.getContent()).getText())));
    
    JSONTokener tokener = new JSONTokener(jsonResponse.getString());
    JSONObject responseObject = new JSONObject(tokener);
    
    // getString throws if the reply lacks "response" or, on error, "message".
    if(responseObject.getString("response").equals(BKmcCommanderGatewayService.RESPONSE_ERROR))
    {
      String errorMessage = "Login failed: "+responseObject.getString("message");
      
      _statusTextField.setText(errorMessage);
      
      // The dialog copy is wrapped at 80 characters, while the status field keeps the message on
      // one line.
      BDialog.error(this.getShell(),addLineBreaks(errorMessage));
      
      return;
    }
    
    _statusTextField.setText("Connected");
    
    // Both the map and the list are emptied first, so connecting again does not duplicate entries.
    _availableLicenses.clear();
    _licenseSelector.getList().removeAllItems();
    
    JSONArray licenseArray = responseObject.getJSONArray("results");
    
    for(int i=0; i<licenseArray.length(); i++)
    {
      JSONObject license = (JSONObject)licenseArray.get(i);
      
      // Display key is "licensename -- projectName", e.g. "Site -- North"; two licenses with the
      // same key both appear in the list but the later one's JSON replaces the earlier in the map.
      String licenseEntryString = license.getString("licensename")+" -- "+license.getString("projectName");

      _licenseSelector.getList().addItem(licenseEntryString);
      
      _availableLicenses.put(licenseEntryString, license);
    }
    
    // After a successful login Connect stays off until the username or password is edited again.
    _connectButton.setEnabled(false);
    
    if(licenseArray.length() > 0)
    {
      _licenseSelector.setEnabled(true);
      
      _networkNameTextField.setEditable(true);
      
      if(_licenseSelector.getList().getItemCount() > 0)
      {
        // Preselects the first license so OK can proceed without the user touching the drop-down.
        _licenseSelector.setSelectedIndex(0);
        
        _okButton.setEnabled(true);
      }
    }
    else
    {
      _licenseSelector.setEnabled(false);
      
      // With no licenses the explanatory text is shown as the only, disabled, choice and OK stays
      // off.
      _licenseSelector.getList().addItem("This user does not have any available licenses.");
      _licenseSelector.setSelectedIndex(0);
      
      _okButton.setEnabled(false);
    }
  }
  
  private String addLineBreaks(String s)
  {
    // Cuts the text into fixed 80-character pieces joined by newlines, even mid-word: 200
    // characters give lines of 80, 80 and 40; an empty string returns an empty string.
    int lineLength = 80;
    
    String wrappedMessage = "";
    String lineBreak = "";
    
    for(int i=0; i<s.length(); i += lineLength)
    {
      wrappedMessage += lineBreak+s.substring(i, lineLength+i < s.length() ? lineLength+i : s.length());
      lineBreak = "\n";
    }
    
    return wrappedMessage;
  }
  
  public void doHandleLicenseModified(BWidgetEvent event)
  {
    // Any selection change turns OK on.
    _okButton.setEnabled(true);
  }
  
  /**
   * 1 after OK, 2 after Cancel, and 0 (the int default) if the dialog closes any other way.
   */
  public int getResult() { return result; }
  
  class Ok extends Command
  {
    Ok(BWidget owner) { super(owner, UiLexicon.bajaui().getText("dialog.ok")); }

    public CommandArtifact doInvoke()
    {
      // With no selected item the network name and license steps are skipped and the dialog still
      // closes with result 1.
      Object selectedLicense = _licenseSelector.getSelectedItem();
      
      if(selectedLicense != null)
      {
        String networkName = _networkNameTextField.getText();
        
        // Only an empty string is rejected; a name made of spaces passes.
        if(networkName.isEmpty())
        {
          // The error is shown only while the dialog is on screen; either way the dialog stays
          // open with result unchanged.
          if(isShowing()) BDialog.error(getShell(), "Network name may not be an empty string");
          
          return null;
        }
        
        // The network name is stored before the license request, so it stays set even if
        // registration then fails.
        _service.setNetworkName(networkName);
        
        
        // Looks up the license JSON by the same display text that was added to the list at login.
        JSONObject jsonObject = _availableLicenses.get(selectedLicense.toString());
      
        BString jsonResponse = _service.setActiveLicense(BString.make(jsonObject.toString()));
      
      
        JSONTokener tokener = new JSONTokener(jsonResponse.getString());
        JSONObject responseObject = new JSONObject(tokener);
      
        if(responseObject.getString("response").equals(BKmcCommanderGatewayService.RESPONSE_ERROR))
        {
          // On an error reply the dialog stays open so the user can pick another license or
          // cancel.
          if(isShowing()) BDialog.error(getShell(), "License registration failed: "+responseObject.getString("message"));
          
          return null;
        }
      }
      
      result = 1;
      // result is set before close so a caller reading getResult after the modal dialog returns
      // sees 1.
      close();
      return null;
    }
  }
  
  class Cancel extends Command
  {
    Cancel(BWidget owner) { super(owner, UiLexicon.bajaui().getText("dialog.cancel")); }
    

    public CommandArtifact doInvoke()
    {
      // Cancel never touches the service; it only records 2 and closes.
      result = 2;
      close();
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
   * Filled by a successful login and read by the OK command; keys are the drop-down's display
   * strings.
   */
  private HashMap<String, JSONObject> _availableLicenses = new HashMap<>();
  
  private Command _ok = null;
  
  private Command _cancel = null;
  
  /**
   * Held so login and selection handlers can enable or disable OK.
   */
  private BButton _okButton = null;
}
