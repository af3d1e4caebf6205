/*
 * A Workbench view of the gateway service that shows the service's points in a table and refreshes
 * it once a second. doLoadValue binds the service, points the Jobs and Setup links at their views
 * and starts a java.util.Timer. Each timer tick posts updatePoints to the AWT event queue.
 * updatePoints parses the JSON from getPoints, merges its entries into the table model by ord,
 * drops rows that are no longer reported and re-sorts by device name. It then puts either the
 * table or the not-licensed label in the center. deactivated cancels the timer. Colours and layout
 * are borrowed from the setup view's static brushes.
 */
package com.obnenia.commander.gateway.ui;

import com.obnenia.commander.gateway.BKmcCommanderGatewayService;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.BSize;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BHyperlinkLabel;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BCanvasPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.workbench.view.BWbView;

public class BKmcCommanderGatewayPointsView
	extends BWbView
{
	@Override
	public Type getType() { return TYPE; }

	/**
	 * Type representing the type for this class.
	 * 
	 */
	public static final Type TYPE = Sys.loadType(BKmcCommanderGatewayPointsView.class);

	/**
	 * Constructor
	 * 
	 */
	public BKmcCommanderGatewayPointsView()
	{
		// The center slot is left empty here. The first updatePoints tick, about a second after
		// doLoadValue, fills it with the table or the license label, so both panes are built up
		// front and kept in fields for swapping.
		_setupViewPane = new BEdgePane();
		_setupViewPane.setTop(getTopPane());
		_setupViewPane.setLeft(getLeftPane());
		_middleScrollPane = getMiddlePane();
		_licenseLabel = new BLabel(BKmcCommanderGatewayService.NOT_LICENSED_MESSAGE);
		_licenseLabel.setBackground(BKmcCommanderGatewaySetupView.specialBodyGray);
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
		topLeftLabel.setBackground(BKmcCommanderGatewaySetupView.specialBorderGray);
		topLeftLabel.setForeground(BKmcCommanderGatewaySetupView.yellow);
		topLeftLabel.setFont(BFont.make("sans-serif", 11, 1));
		topLeftLabel.setPadding(BInsets.make(5, 0, 5, 5));
		BCanvasPane topCenterCanvas = new BCanvasPane();
		topCenterCanvas.setBackground(BKmcCommanderGatewaySetupView.specialBorderGray);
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
		leftEdgeBorder.setFill(BKmcCommanderGatewaySetupView.specialBorderGray);
		BGridPane leftEdgeGrid = new BGridPane();
		leftEdgeGrid.setColumnCount(1);
		leftEdgeGrid.setRowGap(10);
		leftEdgeGrid.setHalign(BHalign.left);
		BLabel pointsLabel = new BLabel("Points"); // Bold text means current view; no hyper link
		pointsLabel.setForeground(BKmcCommanderGatewaySetupView.white);
		pointsLabel.setFont(BFont.make("sans-serif", 11, 3));
		// Both links start with a null ord because the target views are only set in doLoadValue,
		// after the service is bound.
		_jobsLabel = new BHyperlinkLabel("Jobs", BOrd.NULL);
		_jobsLabel.setForeground(BKmcCommanderGatewaySetupView.white);
		_jobsLabel.setFont(BFont.make("sans-serif", 11));
		_setupLabel = new BHyperlinkLabel("Setup", BOrd.NULL);
		_setupLabel.setForeground(BKmcCommanderGatewaySetupView.white);
		_setupLabel.setFont(BFont.make("sans-serif", 11));
		// Rows are added in Setup, Points, Jobs order, the same order the setup view uses, so the
		// side menu looks identical in both views.
		leftEdgeGrid.add(null, _setupLabel);
		leftEdgeGrid.add(null, pointsLabel);
		leftEdgeGrid.add(null, _jobsLabel);
		leftEdgeBorder.setContent(leftEdgeGrid);
		// Edge Center Pane
		BCanvasPane leftEdgeCenter = new BCanvasPane();
		leftEdgeCenter.setBackground(BKmcCommanderGatewaySetupView.specialBorderGray);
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
		BBorderPane pointsPane = new BBorderPane();
		pointsPane.setPadding(BInsets.make(20, 0, 0, 20));
		
		// The model's columns come from _columnNames. Column 0 holds the ord that updatePoints
		// matches rows on, and column 1 is the Device Name column it sorts by.
		_pointsTableModel = new DefaultTableModel(_columnNames);
		BTable table = new BTable(_pointsTableModel);
		table.setColorRows(true);
		pointsPane.setContent(table);

		BScrollPane scrollPane = new BScrollPane();
		scrollPane.setVpolicy(BScrollBarPolicy.asNeeded);
		scrollPane.setHpolicy(BScrollBarPolicy.asNeeded);
		scrollPane.setViewportBackground(BKmcCommanderGatewaySetupView.specialBodyGray);
		scrollPane.setContent(pointsPane);
		return scrollPane;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////// Timer implementation //////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////
	private void startUpdatePointsTimer(long delay)
	{
		// Cancelling any earlier timer first means only one refresh loop runs, even if doLoadValue
		// is called again.
		stopUpdatePointsTimer();
		_updatePointsTimer = new Timer();
		// The task runs on the timer's own thread, first after delay ms and then every 1000 ms, and
		// hands each refresh to the UI thread.
		_updatePointsTimer.schedule(new TimerTask()
		{
			public void run()
			{
				EventQueue.invokeLater(() -> updatePoints());
			}
		}, delay, 1000);
	}

	private void stopUpdatePointsTimer()
	{
		if (_updatePointsTimer != null)
		{
			// Cancelling stops further ticks, but a refresh already posted to the event queue can
			// still run once afterwards.
			_updatePointsTimer.cancel();
			_updatePointsTimer = null;
		}
	}

	private void updatePoints()
	{
		// The reply is parsed as a JSON object. Its "response" field selects the error branch,
		// which reads "message", or the success branch, which reads the "results" array of point
		// objects.
		BString jsonResponse = _service.getPoints();
		JSONTokener tokener = new JSONTokener(jsonResponse.getString());
		JSONObject responseObject = new JSONObject(tokener);
		
		if (responseObject.getString("response").equals(BKmcCommanderGatewayService.RESPONSE_ERROR))
		{
			// Shown once until a response succeeds again, not on every tick.
			if (!_errorShown)
			{
				_errorShown = true;
				BDialog.error(this.getShell(), "getPoints() failed: " + responseObject.getString("message"));
			}
			return;
		}
		// A successful reply re-arms the error dialog, so the next failure is reported again.
		_errorShown = false;
		
		JSONArray pointsArray = responseObject.getJSONArray("results");
		
		// Each result updates the row whose column 0 equals its ord, or is appended as a new row.
		// Optional fields that are missing become empty strings.
		for (int i = 0; i < pointsArray.length(); i++) 
		{
			JSONObject entry = (JSONObject)pointsArray.get(i);

			String ord = entry.getString("ord");
			String deviceName = entry.has("devicename") ? entry.getString("devicename") : "";
			String name = entry.has("name") ? entry.getString("name") : "";
			String displayName = entry.has("displayname") ? entry.getString("displayname") : "";
			// The value and status are combined into one cell. For example, curVal 72.5 with
			// curStatus ok gives "72.5 {ok}", and a missing status gives "72.5 {}".
			String curVal = entry.has("curVal") && entry.get("curVal") != null ? entry.get("curVal").toString() : "";
			curVal += " {" + (entry.has("curStatus") && entry.get("curStatus") != null ? entry.get("curStatus").toString() : "") + "}";
			String errorMessage = entry.has("errorMessage") && entry.get("errorMessage") != null ? entry.get("errorMessage").toString() : "";
			
			boolean updated = false;
			// This is a linear scan over the existing rows. If the same ord appears twice in one
			// reply, both entries hit the same row and the later one wins.
			for (int row = 0; row < _pointsTableModel.getRowCount(); row++)
			{
				if (_pointsTableModel.getValueAt(row,  0).toString().equals(ord))
				{
					_pointsTableModel.set(row, 1, deviceName);
					_pointsTableModel.set(row, 2, name);
					_pointsTableModel.set(row, 3, displayName);
					_pointsTableModel.set(row, 4, curVal);
					_pointsTableModel.set(row, 5, errorMessage);
					updated = true;
					break;
				}
			}
			
			if (!updated)
			{
				_pointsTableModel.addRow(new String[] { ord, deviceName, name, displayName, curVal, errorMessage });
			}
		}
		
		// Remove rows that are no longer in the response
		for (int rowIndex = _pointsTableModel.getRowCount()-1; rowIndex >= 0; rowIndex--)
		{
			// Rows are walked from the bottom up so that removing one does not shift the indexes
			// still to be checked. For example, with rows A, B, C and a reply of A, C, index 1 (B)
			// is removed.
			boolean found = false;
			for (int i = 0; i < pointsArray.length(); i++) 
			{
				JSONObject item = pointsArray.getJSONObject(i);
				if (item.getString("ord").equals(_pointsTableModel.getValueAt(rowIndex, 0)))
				{
					found = true;
					break;
				}
			}
			
			if (!found)
			{
				_pointsTableModel.removeRow(rowIndex);
			}
		}
		
		// Sort.
		for (int i = 0; i < _columnNames.length; i++) 
		{
			// The sort column is located by header text, so with the current names it is index 1.
			if (_columnNames[i].equals(DEVICE_NAME))
			{
				_pointsTableModel.sortByColumn(i, true);
				break;
			}
		}
		
		// Make sure we're getting the licensing stuff
		if (_service.isLicenseValid().getBoolean())
		{
			// The center is only replaced when it differs, so the pane is not re-set on every
			// tick. Error ticks return earlier and leave the center as it was.
			if (_setupViewPane.getCenter() != _middleScrollPane)
			{
				_setupViewPane.setCenter(_middleScrollPane);
			}			
		}
		else
		{
			if (_setupViewPane.getCenter() != _licenseLabel)
			{
				_setupViewPane.setCenter(_licenseLabel);
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////// Overriding the doLoadValue  ///////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////

	protected void doLoadValue(BObject node, Context cx)
	{
		// The view assumes its node is the gateway service; any other node fails this cast.
		_service = (BKmcCommanderGatewayService)node;
		_jobsLabel.setOrd(BOrd.make("view:kmcCommanderGateway:KmcCommanderGatewayJobsView"));
		_setupLabel.setOrd(BOrd.make("view:kmcCommanderGateway:KmcCommanderGatewaySetupView"));

		// The first refresh comes after a 1000 ms delay, then repeats every second.
		startUpdatePointsTimer(1000);
	}

	@Override
	public void deactivated()
	{
		super.deactivated();
		// Stopping the timer ends polling of the service while the view is not shown.
		stopUpdatePointsTimer();
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////// Member Variables ///////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////
	private BHyperlinkLabel _jobsLabel = null;
	private BHyperlinkLabel _setupLabel = null;
	private DefaultTableModel _pointsTableModel = null;
	private BKmcCommanderGatewayService _service = null;
	private BScrollPane _middleScrollPane = null;
	private BLabel _licenseLabel = null;

	// wrapped in an EdgePane so the center pane can be swapped depending on the license state.
	private BEdgePane _setupViewPane = null;
	private Timer _updatePointsTimer = null;
	private boolean _errorShown = false;
	
	private static String DEVICE_NAME = "Device Name"; 
	/**
	 * Column order here must match the order of the values written by set and addRow in
	 * updatePoints.
	 */
	private static String[] _columnNames = { "Slot Path", DEVICE_NAME, "Name", "Display Name", "Value", "Error" }; 
}
