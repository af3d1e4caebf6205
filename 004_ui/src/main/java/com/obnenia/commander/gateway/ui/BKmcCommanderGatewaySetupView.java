/*
 * A Workbench view of the gateway service that shows the Commander connection status, latency,
 * last transmission, network name and license and project names, refreshed once a second. When the
 * service is not registered, it offers a button that opens a login dialog. doLoadValue binds the
 * service and starts a java.util.Timer whose ticks post updateStatus to the AWT event queue. The
 * button's mouse events are linked to the handleConnect action, which Niagara dispatches to
 * doHandleConnect. deactivated stops the timer and closes any open dialog. The class also holds
 * the public static brushes that the points view shares.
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

public class BKmcCommanderGatewaySetupView
	extends BWbView
{
	// //////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////// Handle Actions ////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////
	public static final Action handleConnect = newAction(0, new BMouseEvent(), null);

	public void handleConnect(BMouseEvent mouseEvent)
	{
		// Invoking the action runs doHandleConnect through the framework's action dispatch rather
		// than calling it directly.
		invoke(handleConnect, mouseEvent, null);
	}

	@Override
	public Type getType() { return TYPE; }

	/**
	 * Type representing the type for this class.
	 * 
	 */
	public static final Type TYPE = Sys.loadType(BKmcCommanderGatewaySetupView.class);

	/**
	 * Constructor
	 * 
	 */
	public BKmcCommanderGatewaySetupView()
	{
		// As in the points view, the center is empty until the first updateStatus tick. That tick
		// comes at once, because doLoadValue starts the timer with no delay.
		_setupViewPane = new BEdgePane();
		_setupViewPane.setTop(getTopPane());
		_setupViewPane.setLeft(getLeftPane());
		_middleScrollPane = getMiddlePane();
		_licenseLabel = new BLabel(BKmcCommanderGatewayService.NOT_LICENSED_MESSAGE);
		_licenseLabel.setBackground(specialBodyGray);
		setContent(_setupViewPane);
	}

	/**
	 * BuildTopEdgePane
	 * 
	 * @return BEdgePane
	 */
	private BEdgePane getTopPane()
	{
		BEdgePane topEdgePane = new BEdgePane();
		BLabel topLeftLabel = new BLabel("KMC Commander Gateway Service");
		topLeftLabel.setBackground(specialBorderGray);
		topLeftLabel.setForeground(yellow);
		topLeftLabel.setFont(BFont.make("sans-serif", 11, 1));
		topLeftLabel.setPadding(BInsets.make(5, 0, 5, 5));
		BCanvasPane topCenterCanvas = new BCanvasPane();
		topCenterCanvas.setBackground(specialBorderGray);
		topCenterCanvas.setViewSize(BSize.make(20, 20));
		topEdgePane.setLeft(topLeftLabel);
		topEdgePane.setCenter(topCenterCanvas);
		return topEdgePane;
	}

	/**
	 * BuildLeftEdgePane
	 * 
	 * @return BEdgePane
	 */
	private BEdgePane getLeftPane()
	{
		BEdgePane leftEdgePane = new BEdgePane();
		// Top Pane
		BBorderPane leftEdgeBorder = new BBorderPane();
		leftEdgeBorder.setFill(specialBorderGray);
		BGridPane leftEdgeGrid = new BGridPane();
		leftEdgeGrid.setColumnCount(1);
		leftEdgeGrid.setRowGap(10);
		leftEdgeGrid.setHalign(BHalign.left);
		_pointsLabel = new BHyperlinkLabel("Points", BOrd.NULL);
		_pointsLabel.setForeground(white);
		_pointsLabel.setFont(BFont.make("sans-serif", 11));
		_jobsLabel = new BHyperlinkLabel("Jobs", BOrd.NULL);
		_jobsLabel.setForeground(white);
		_jobsLabel.setFont(BFont.make("sans-serif", 11));
		BLabel setupLabel = new BLabel("Setup"); // Bold text means current view; no hyper link
		setupLabel.setForeground(white);
		setupLabel.setFont(BFont.make("sans-serif", 11, 3));
		leftEdgeGrid.add(null, setupLabel);
		leftEdgeGrid.add(null, _pointsLabel);
		leftEdgeGrid.add(null, _jobsLabel);
		leftEdgeBorder.setContent(leftEdgeGrid);
		// Edge Center Pane
		BCanvasPane leftEdgeCenter = new BCanvasPane();
		leftEdgeCenter.setBackground(specialBorderGray);
		leftEdgePane.setTop(leftEdgeBorder);
		leftEdgePane.setCenter(leftEdgeCenter);
		return leftEdgePane;
	}

	/**
	 * Get MiddlePane
	 * 
	 * @return BScrollPane
	 */
	private BScrollPane getMiddlePane()
	{
		// Details Border
		BBorderPane detailsBorderPane = new BBorderPane();
		detailsBorderPane.setMargin(BInsets.make(5, 0, 0, 10));
		// Details Grid
		BGridPane detailsGrid = new BGridPane(1);
		detailsBorderPane.setContent(detailsGrid);
		detailsGrid.setHalign(BHalign.left);
		BLabel cmdrDetailsLabel = new BLabel("Commander Connection Details");
		cmdrDetailsLabel.setForeground(blue);
		cmdrDetailsLabel.setFont(BFont.make("sans-serif", 11, 1));
		detailsGrid.add(null, cmdrDetailsLabel);

		// Up Grid Section
		BBorderPane upGridSection = new BBorderPane();
		upGridSection.setMargin(BInsets.make(0, 0, 0, 3));
		detailsGrid.add(null, upGridSection);
		// Each row of this three-column grid is label, read-only field, blank label. The last row
		// is blank, button, so the button lines up under the fields.
		BGridPane upGrid = new BGridPane(3);
		upGrid.add(null, new BLabel("Status"));
		_statusText = new BTextField();
		_statusText.setEditable(false);
		_statusText.setVisibleColumns(50);
		upGrid.add(null, _statusText);
		upGrid.add(null, new BLabel(""));
		upGrid.add(null, new BLabel("Latency"));
		_latencyText = new BTextField();
		_latencyText.setEditable(false);
		_latencyText.setVisibleColumns(50);
		upGrid.add(null, _latencyText);
		upGrid.add(null, new BLabel(""));
		upGrid.add(null, new BLabel("Last Tx"));
		_lastTxText = new BTextField();
		_lastTxText.setEditable(false);
		_lastTxText.setVisibleColumns(50);
		upGrid.add(null, _lastTxText);
		upGrid.add(null, new BLabel(""));
		upGrid.add(null, new BLabel(""));
		_connectButton = new BButton();
		_connectButton.setText("Setup Commander Cloud Connection");
		_connectButton.setButtonStyle(BButtonStyle.normal);
		_connectButton.setForeground(BBrush.makeSolid(BColor.white));
		_connectButton.setFont(BFont.make("sans-serif", 11, 1));
		_connectButton.setImage(BImage.make(BOrd.make("module://icons/x16/connections.png")));
		// The link forwards every mouse event of the button, not just clicks, which is why
		// doHandleConnect filters on the event id.
		linkTo(_connectButton, BButton.mouseEvent, handleConnect);
		// The button stays disabled until an updateStatus tick finds the service unregistered.
		_connectButton.setEnabled(false);
		upGrid.add(null, _connectButton);
		upGridSection.setContent(upGrid);

		// Licence Details
		_licenseGrid = new BGridPane(1);
		_licenseGrid.setHalign(BHalign.left);
		BLabel licenseDetailsLabel = new BLabel("Commander Project Cloud License Details");
		licenseDetailsLabel.setForeground(blue);
		licenseDetailsLabel.setFont(BFont.make("sans-serif", 11, 1));
		_licenseGrid.add(null, licenseDetailsLabel);
		// Nested Down Grid Pane
		BBorderPane licenseGridSection = new BBorderPane();
		licenseGridSection.setMargin(BInsets.make(0, 0, 0, 3));
		BGridPane licenseGrid = new BGridPane(3);
		licenseGrid.setStretchColumn(30);
		licenseGrid.add(null, new BLabel("Commander Network Name:"));
		_networkNameText = new BTextField();
		_networkNameText.setVisibleColumns(50);
		_networkNameText.setEditable(false);// Should this actually be false since it can be changed?
		licenseGrid.add(null, _networkNameText);
		licenseGrid.add(null, new BLabel(""));
		licenseGrid.add(null, new BLabel("License: "));
		_licenseText = new BTextField();
		_licenseText.setVisibleColumns(50);
		_licenseText.setEditable(false);
		licenseGrid.add(null, _licenseText);
		licenseGrid.add(null, new BLabel(""));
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

		// Edge pane wrapping two other panes
		BEdgePane centerAlignment = new BEdgePane();
		centerAlignment.setCenter(detailsBorderPane);
		centerAlignment.setBottom(licenseBorderPane);

		// Outer details grid pane
		BGridPane setupOuterGrid = new BGridPane(1);
		setupOuterGrid.setValign(BValign.top);
		setupOuterGrid.setHalign(BHalign.left);

		// Scroll Pane
		BScrollPane scrollPane = new BScrollPane();
		scrollPane.setVpolicy(BScrollBarPolicy.asNeeded);
		scrollPane.setHpolicy(BScrollBarPolicy.asNeeded);
		scrollPane.setViewportBackground(specialBodyGray);
		setupOuterGrid.add(null, centerAlignment);
		scrollPane.setContent(setupOuterGrid);
		return scrollPane;
	}

	public void doHandleConnect(BMouseEvent event)
	{
		// only a mouse release opens the login dialog
		if (event.getId() == BMouseEvent.MOUSE_RELEASED) 
		{
			// The field lets deactivated() close the dialog and is cleared once open() returns.
			// The status timer then restarts with no delay, so a new registration shows at once,
			// unless deactivated() closed the dialog and cleared the field with the view.
			_loginDialog = new BKmcCommanderGatewayLoginDialog(this, _service, "Commander Login");
			_loginDialog.setScreenSizeToPreferredSize();
			_loginDialog.setBoundsCenteredOnOwner();			
			_loginDialog.open();
			if (_loginDialog == null) return;
			_loginDialog = null;
			startUpdateStatusTimer(0);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////// Timer for Update Status /////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////

	private void startUpdateStatusTimer(long delay)
	{
		// Cancelling the earlier timer lets doHandleConnect restart with zero delay without
		// leaving two loops running.
		stopUpdateStatusTimer();
		_updateStatusTimer = new Timer();
		_updateStatusTimer.schedule(new TimerTask()
		{
			public void run()
			{
				// Ticks fire on the timer's own thread, so updateStatus is handed to the event
				// queue to touch the widgets.
				EventQueue.invokeLater(() -> updateStatus());
			}
		}, delay, 1000);
	}

	private void stopUpdateStatusTimer()
	{
		if (_updateStatusTimer != null)
		{
			_updateStatusTimer.cancel();
			_updateStatusTimer = null;
		}
	}

	/**
	 * Runs on the UI thread every second. The center is set on every tick: to the settings
	 * while the license is valid, otherwise to the license label. Project and license names are
	 * refreshed in both registration states.
	 */
	private void updateStatus()
	{
		_setupViewPane.setCenter(_service.isLicenseValid().getBoolean() ? _middleScrollPane : _licenseLabel);
		_projectText.setText(_service.getProjectName());
		_licenseText.setText(_service.getLicenseName());

		// Connection fields are only read from the service while it is registered. Otherwise they
		// are reset to "None" or blank.
		if (_service.isRegistered().getBoolean())
		{
			_connectButton.setEnabled(false);
			_connectButton.setBackground(BBrush.NULL);
			_networkNameText.setText(_service.getNetworkName());
			// The latency is shown as an integer with a unit; a value of 42 displays as "42ms".
			_latencyText.setText(_service.getLatency().getInt() + "ms");
			_lastTxText.setText(_service.getLastTx());
			_statusText.setText("Registered");
		}
		else
		{
			_connectButton.setEnabled(true);
			// The orange background marks the button as the action to take while unregistered.
			_connectButton.setBackground(commanderOrange);
			_networkNameText.setText("None");
			_latencyText.setText("");
			_lastTxText.setText("");
			_statusText.setText("Unregistered");
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////// Overriding the doLoadValue  ///////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////
	protected void doLoadValue(BObject node, Context cx)
	{
		// The node must be the gateway service, or this cast fails.
		_service = (BKmcCommanderGatewayService)node;
		_pointsLabel.setOrd(BOrd.make("view:kmcCommanderGateway:KmcCommanderGatewayPointsView"));
		_jobsLabel.setOrd(BOrd.make("view:kmcCommanderGateway:KmcCommanderGatewayJobsView"));
		// A zero delay fills the status and center pane immediately on load.
		startUpdateStatusTimer(0);
	}

	/**
	 * Override of deactivated virtual function
	 */
	@Override
	public void deactivated()
	{
		// The timer is stopped before the dialog is closed, and the field is nulled. That way the
		// null check in doHandleConnect returns without starting a new timer for a view that is
		// gone.
		stopUpdateStatusTimer();
		if (_loginDialog != null)
		{
			_loginDialog.close();
			_loginDialog = null;
		}
		super.deactivated();
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////// Color Scheme //////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////

	public static BBrush specialBorderGray = BBrush.makeSolid(BColor.make("#404040"));
	/**
	 * These brushes are public and static so the points view reuses them. The body gray is used
	 * both for the scroll viewport and for the not-licensed label.
	 */
	public static BBrush specialBodyGray = BBrush.makeSolid(BColor.silver);
	public static BBrush white = BBrush.makeSolid(BColor.white);
	public static BBrush yellow = BBrush.makeSolid(BColor.make("#CD6B1C"));
	public static BBrush blue = BBrush.makeSolid(BColor.make("#4E4DBF"));
	public static BBrush commanderOrange = BBrush.makeSolid(BColor.make("#f68f53"));
	// //////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////// Member Variables ///////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////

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
	private BScrollPane _middleScrollPane = null;
	private BLabel _licenseLabel = null;
	// wrapped in an EdgePane so the center pane can be swapped depending on the license state.
	private BEdgePane _setupViewPane = null; 
	/**
	 * This is non-null only while the login dialog is open from doHandleConnect. deactivated uses
	 * it to close that dialog.
	 */
	private BKmcCommanderGatewayLoginDialog _loginDialog = null;
	
	/**
	 * Owned by startUpdateStatusTimer and stopUpdateStatusTimer, which keep at most one timer
	 * alive.
	 */
	private Timer _updateStatusTimer = null;
}
