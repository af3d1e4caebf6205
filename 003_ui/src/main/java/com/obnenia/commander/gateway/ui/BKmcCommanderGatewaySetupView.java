/*
 * Shows the gateway service's connection status, latency, last transmit time and license details,
 * and offers a button that opens a login dialog. The layout repeats the points view: a fixed
 * header, navigation links and a scroll pane in the centre. doLoadValue keeps the service and
 * starts a one-second Timer whose ticks run updateStatus on the UI thread, which reads the service
 * into read-only text fields. The connect button is linked to the handleConnect action, and a
 * mouse release opens the dialog modally, restarting the timer afterwards for an immediate
 * refresh. deactivated stops the timer and closes any open dialog, and clears _loginDialog, which
 * doHandleConnect checks after open() returns so that polling does not restart.
 */
package com.obnenia.commander.gateway.ui;

import com.obnenia.commander.gateway.BKmcCommanderGatewayService;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.BSize;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BHyperlinkLabel;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BCanvasPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.workbench.view.BWbView;

/*
 *   Custom View showing the connection and license status of the KMC Commander Gateway Service
 */
public class BKmcCommanderGatewaySetupView
  extends BWbView
{
  //region Actions

  public static final Action handleConnect = newAction(0, new BMouseEvent(), null);

  /**
   * Invokes the handleConnect action through the framework, which dispatches it to doHandleConnect
   * by the Baja do-prefix naming rule.
   */
  public void handleConnect(BMouseEvent parameter) 
  { 
    invoke(handleConnect, parameter, null); 
  }

  //endregion Actions

  //region Type
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKmcCommanderGatewaySetupView.class);
  //endregion Type

  public BKmcCommanderGatewaySetupView()
  {
    // The centre is chosen by the first updateStatus tick, which runs right away because
    // doLoadValue starts the timer with zero delay.
    _setupViewPane      = new BEdgePane();
    _setupViewPane.setTop(getTopPane());                // constant 
    _setupViewPane.setLeft(getLeftPane());              // constant
    // The middle pane and the license label are kept in fields so updateStatus can switch the
    // centre between them.
    _middleScrollPane   = getMiddlePane();              // constant
    _licenseLabel       = new BLabel(BKmcCommanderGatewayService.NOT_LICENSED_MESSAGE);   
    setContent(_setupViewPane);
  }
  
  private BEdgePane getTopPane()
  {
    BEdgePane topEdgePane  = new BEdgePane();
    BLabel topLeftLabel    = new BLabel("KMC Commander Gateway Service");
    topLeftLabel.setBackground(specialBorderGray);
    topLeftLabel.setForeground(white);
    topLeftLabel.setFont(BFont.make("sans-serif", 18, 1));
    topLeftLabel.setPadding(BInsets.make(5, 0, 5, 5));
    BCanvasPane topCenterCanvas = new BCanvasPane();
    topCenterCanvas.setBackground(specialBorderGray);
    topCenterCanvas.setViewSize(BSize.make(20, 20));
    topEdgePane.setLeft(topLeftLabel);
    topEdgePane.setCenter(topCenterCanvas);
    return topEdgePane;
  }
  
  /**
   * Builds the navigation column: Setup is a plain label marking the current view, while Points
   * and Jobs are hyperlinks that receive their ords in doLoadValue.
   */
  private BEdgePane getLeftPane()
  {
    BEdgePane leftEdgePane    = new BEdgePane();
    BBorderPane leftEdgeBorder = new BBorderPane();
    leftEdgeBorder.setFill(specialBorderGray);
    BGridPane leftEdgeGrid    = new BGridPane();
    leftEdgeGrid.setColumnCount(1);
    leftEdgeGrid.setRowGap(10);
    leftEdgeGrid.setHalign(BHalign.left);
    _pointsLabel              = new BHyperlinkLabel("Points",BOrd.NULL); 
    _pointsLabel.setForeground(white);
    _pointsLabel.setFont(BFont.make("sans-serif", 11));
    _jobsLabel                = new BHyperlinkLabel("Jobs", BOrd.NULL);
    _jobsLabel.setForeground(white);
    _jobsLabel.setFont(BFont.make("sans-serif", 11));
    BLabel setupLabel         = new BLabel("Setup");
    setupLabel.setForeground(white);
    setupLabel.setFont(BFont.make("sans-serif", 11, 3));
    leftEdgeGrid.add(null, setupLabel);
    leftEdgeGrid.add(null, _pointsLabel);
    leftEdgeGrid.add(null, _jobsLabel);
    leftEdgeBorder.setContent(leftEdgeGrid);
    
    BCanvasPane leftEdgeCenter = new BCanvasPane();
    leftEdgeCenter.setBackground(specialBorderGray);
    
    BLabel leftEdgeLogoLabel  = new BLabel(COMPANY_LOGO);
    leftEdgeLogoLabel.setBackground(specialBorderGray);
    leftEdgeLogoLabel.setPadding(BInsets.make(5, 5, 5, 5)); 

    leftEdgePane.setTop(leftEdgeBorder);
    leftEdgePane.setCenter(leftEdgeCenter);
    leftEdgePane.setBottom(leftEdgeLogoLabel);
    return leftEdgePane;    
  }

  /**
   * Builds the connection section above the license section. The text fields and the button are
   * kept in fields so updateStatus can fill them.
   */
  private BScrollPane getMiddlePane()
  {
    // Top border pane with Details label around the connection details and the connect button
    BBorderPane detailsBorderPane = new BBorderPane();
    detailsBorderPane.setMargin(BInsets.make(5, 0, 0, 10));
    BGridPane detailsGrid = new BGridPane(1);
    detailsBorderPane.setContent(detailsGrid);
    detailsGrid.setHalign(BHalign.left);
    BLabel cmdrDetailsLabel = new BLabel("Commander Connection Details");
    cmdrDetailsLabel.setForeground(blue);
    cmdrDetailsLabel.setFont(BFont.make("sans-serif", 11, 1));
    detailsGrid.add(null, cmdrDetailsLabel);

    BBorderPane upGridSection = new BBorderPane();
    upGridSection.setMargin(BInsets.make(0, 0, 0, 3));
    detailsGrid.add(null, upGridSection);
    
    // Each row holds three cells: a caption, a field and an empty filler label.
    BGridPane upGrid = new BGridPane(3);
    // Status
    upGrid.add(null, new BLabel("Status"));
    _statusText = new BTextField();
    // The status fields are read-only and are written only by updateStatus.
    _statusText.setEditable(false);
    _statusText.setVisibleColumns(50);
    upGrid.add(null, _statusText);
    upGrid.add(null, new BLabel(""));
    // Latency
    upGrid.add(null, new BLabel("Latency"));
    _latencyText = new BTextField();
    _latencyText.setEditable(false);
    _latencyText.setVisibleColumns(50);
    upGrid.add(null, _latencyText);
    upGrid.add(null, new BLabel(""));
    // Last Time Tx
    upGrid.add(null, new BLabel("Last Tx"));
    _lastTxText = new BTextField();
    _lastTxText.setEditable(false);
    _lastTxText.setVisibleColumns(50);
    upGrid.add(null, _lastTxText);
    upGrid.add(null, new BLabel(""));
    // Connect button
    upGrid.add(null, new BLabel(""));
    _connectButton = new BButton();
    _connectButton.setText("Setup Commander Cloud Connection");
    _connectButton.setButtonStyle(BButtonStyle.normal);
    _connectButton.setFont(BFont.make("sans-serif", 11, 1));
    _connectButton.setImage(BImage.make(BOrd.make("module://icons/x16/connections.png")));
    // Links the button's mouseEvent topic to the handleConnect action, so every mouse event on the
    // button invokes it; doHandleConnect filters for the release.
    linkTo(_connectButton, BButton.mouseEvent, handleConnect);
    // The button starts disabled; updateStatus enables it while the service is unregistered.
    _connectButton.setEnabled(false);
    upGrid.add(null, _connectButton);
    upGridSection.setContent(upGrid);

    // Middle border pane with Licence label around the license details
    _licenseGrid = new BGridPane(1);
    _licenseGrid.setHalign(BHalign.left);
    BLabel licenseDetailsLabel = new BLabel("Commander Project Cloud License Details");
    licenseDetailsLabel.setForeground(blue);
    licenseDetailsLabel.setFont(BFont.make("sans-serif", 11, 1));
    _licenseGrid.add(null, licenseDetailsLabel);

    BBorderPane licenseGridSection = new BBorderPane();
    licenseGridSection.setMargin(BInsets.make(0, 0, 0, 3));
    BGridPane licenseGrid = new BGridPane(3);
    licenseGrid.setStretchColumn(30);
    // Network Name
    licenseGrid.add(null, new BLabel("Commander Network Name:"));
    _networkNameText = new BTextField();
    _networkNameText.setVisibleColumns(50);
    _networkNameText.setEditable(false);
    licenseGrid.add(null, _networkNameText);
    licenseGrid.add(null, new BLabel(""));
    // License Name
    licenseGrid.add(null, new BLabel("License: "));
    _licenseText = new BTextField();
    _licenseText.setVisibleColumns(50);
    _licenseText.setEditable(false);
    licenseGrid.add(null, _licenseText);
    licenseGrid.add(null, new BLabel(""));
    // Project Name
    licenseGrid.add(null, new BLabel("Project Name:"));
    _projectText = new BTextField();
    _projectText.setVisibleColumns(50);
    _projectText.setEditable(false);
    licenseGrid.add(null, _projectText);
    licenseGrid.add(null, new BLabel(""));
    licenseGridSection.setContent(licenseGrid);
    _licenseGrid.add(null, licenseGridSection);

    BBorderPane licenseBorderPane = new BBorderPane();
    licenseBorderPane.setMargin(BInsets.make(5, 0, 0, 10));
    licenseBorderPane.setContent(_licenseGrid);

    // Alignment pane to lay out the connection details above the license details
    BEdgePane centerAlignment = new BEdgePane();
    // Centre and bottom slots put the connection details above the license details.
    centerAlignment.setCenter(detailsBorderPane);
    centerAlignment.setBottom(licenseBorderPane);

    // Overall pane to layout the connection details, the connect button and the license details
    BGridPane setupOuterGrid = new BGridPane(1);
    // Top and left alignment keep the block in the upper-left corner of the scroll area.
    setupOuterGrid.setValign(BValign.top);
    setupOuterGrid.setHalign(BHalign.left);
    
    BScrollPane scrollPane = new BScrollPane();
    scrollPane.setVpolicy(BScrollBarPolicy.asNeeded);
    scrollPane.setHpolicy(BScrollBarPolicy.asNeeded);
    
    setupOuterGrid.add(null, centerAlignment);

    scrollPane.setContent(setupOuterGrid);
    return scrollPane;
  }
  
  ////////////////////////////////////////////////////////////////
  //Lifecycle
  ////////////////////////////////////////////////////////////////
  
  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    // The loaded value must be the gateway service, otherwise the cast throws ClassCastException.
    _service = (BKmcCommanderGatewayService)value;

    _pointsLabel.setOrd(BOrd.make("view:kmcCommanderGateway:KmcCommanderGatewayPointsView"));
    _jobsLabel.setOrd(BOrd.make("view:kmcCommanderGateway:KmcCommanderGatewayJobsView"));

    // Zero delay fills the fields at once, then once every second.
    startUpdateStatusTimer(0);
  }
  
  /**
   * Handle connection button click
   */
  public void doHandleConnect(BMouseEvent event)
  {
      // The button reports every mouse event, so acting only on MOUSE_RELEASED makes one click
      // open one dialog.
      if (event.getId() == BMouseEvent.MOUSE_RELEASED)
      {
        // The dialog gets this view as its owner and the service to log in against.
        _loginDialog = new BKmcCommanderGatewayLoginDialog(this, _service, "Commander Login");
        
        _loginDialog.setScreenSizeToPreferredSize();
        _loginDialog.setBoundsCenteredOnOwner();
        _loginDialog.open();
        // deactivated() clears the field when it closes the dialog; the view is gone then and
        // polling stays stopped.
        if (_loginDialog == null) return;
        // Clears the field and then restarts the timer with no delay, so any change in
        // registration shows at once.
        _loginDialog = null;
        startUpdateStatusTimer(0);
      }
  } 


  /**
   * Stops any existing timer first, so a restart always leaves exactly one timer running.
   */
  private void startUpdateStatusTimer(long delayMillis)
  {
    // if timer already exists
    stopUpdateStatusTimer();
    
    _updateStatusTimer = new Timer();
    //Schedule one run after the delay and then every second there after
    _updateStatusTimer.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        // The Timer's own background thread hands each tick to the UI thread.
        EventQueue.invokeLater(() -> updateStatus());
      }
    }, delayMillis, 1000);
  }
  
  /**
   * Nulling the field makes later calls do nothing.
   */
  private void stopUpdateStatusTimer()
  {
    if(_updateStatusTimer != null)
    {
      _updateStatusTimer.cancel();
      _updateStatusTimer = null;
    }
  }
  
  /**
   * Update status
   */
  private void updateStatus()
  {
    // Sets the centre on every tick from the license state, then refreshes the project and license
    // names in either case.
    if(_service.isLicenseValid().getBoolean())
    {   
      _setupViewPane.setCenter(_middleScrollPane);
    }
    else // Not valid
    {
      _setupViewPane.setCenter(_licenseLabel);
    }
    _projectText.setText(_service.getProjectName());
    _licenseText.setText(_service.getLicenseName());
      
    //Update registration details
    if(_service.isRegistered().getBoolean())
    {       
      // When registered, the button is disabled and loses its highlight. Latency is an integer
      // with "ms" appended, for example 42 becomes "42ms".
      _connectButton.setEnabled(false);
      _connectButton.setBackground(BBrush.NULL); 
      _networkNameText.setText(_service.getNetworkName());
      _latencyText.setText(_service.getLatency().getInt() + "ms");
      _lastTxText.setText(_service.getLastTx());
      _statusText.setText("Registered");
    }
    else
    {
      // When unregistered, the button is enabled and painted orange to prompt a connection. The
      // network name shows "None" and the other fields are blank.
      _connectButton.setEnabled(true);
      _connectButton.setBackground(commanderOrange);
      _networkNameText.setText("None");
      _latencyText.setText("");
      _lastTxText.setText("");
      _statusText.setText("Unregistered");
    }
  }    
  
  @Override
  public void deactivated()
  {
    // The timer stops first. Closing the dialog and clearing the field makes doHandleConnect
    // return without restarting the timer once open() comes back.
    stopUpdateStatusTimer();
    if(_loginDialog != null)
    {
      _loginDialog.close();
      _loginDialog = null;
    }
    super.deactivated(); 
  }

  /**
   * The gray brush paints the header and navigation, blue colours the section headings, and
   * commanderOrange highlights the connect button.
   */
  public static BBrush specialBorderGray    = BBrush.makeSolid(BColor.make("#404040"));
  public static BBrush specialBodyGray      = BBrush.makeSolid(BColor.silver);
  public static BBrush white                = BBrush.makeSolid(BColor.white);
  public static BBrush yellow               = BBrush.makeSolid(BColor.make("#CD6B1C"));
  public static BBrush blue                 = BBrush.makeSolid(BColor.make("#4E4DBF"));
  public static BBrush commanderOrange      = BBrush.makeSolid(BColor.make("#f68f53"));


  private double _rescaleValue = 1.0;

  private BHyperlinkLabel _pointsLabel = null;
  private BHyperlinkLabel _jobsLabel = null;
  private BTextField _statusText = null;
  private BTextField _latencyText = null;
  private BTextField _lastTxText = null;
  private BButton _connectButton = null;
  private BTextField _projectText = null;
  private BGridPane _licenseGrid = null;
  private BTextField _networkNameText = null;
  private BTextField _licenseText = null;
  private BKmcCommanderGatewayService _service = null;
  private BScrollPane        _middleScrollPane = null;
  private BLabel             _licenseLabel = null;
  private BEdgePane          _setupViewPane = null;
  /**
   * Non-null only while the login dialog is open; doHandleConnect and deactivated use it to
   * coordinate.
   */
  private BKmcCommanderGatewayLoginDialog _loginDialog = null;
  private Timer              _updateStatusTimer = null;

  /**
   * Company logo image shown in the left pane.
   */
  public static final BImage COMPANY_LOGO = BImage.make(BOrd.make("module://kmcBACnet/com/obnenia/bacnet/ui/images/company-logo.png"));

}
