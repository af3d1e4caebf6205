/*
 * Shows the gateway service's points as a table that refreshes about once a second while the view
 * is open. The constructor builds a fixed header, a left navigation column and a scroll pane
 * holding the table. doLoadValue keeps the service, points the navigation links at sibling views
 * and starts a Timer. Each tick is passed to the UI thread, where updatePoints parses the JSON
 * from getPoints(), merges rows keyed by slot path and drops rows that are no longer listed. The
 * same tick puts either the table or the unlicensed message in the centre, and deactivated stops
 * the timer.
 */
package com.obnenia.commander.gateway.ui;

import com.obnenia.commander.gateway.BKmcCommanderGatewayService;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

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
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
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

/*
 *   Custom View listing the points of the KMC Commander Gateway Service
 */
public class BKmcCommanderGatewayPointsView
        extends BWbView
{
  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKmcCommanderGatewayPointsView.class);

  //endregion Type
 
  public BKmcCommanderGatewayPointsView()
  {
    // The top and left panes are fixed, but the centre stays empty until the first updatePoints
    // tick, about one second after loading.
    _setupViewPane      = new BEdgePane();
    _setupViewPane.setTop(getTopPane());                // constant 
    _setupViewPane.setLeft(getLeftPane());              // constant
    // The table pane and the license label are built once and kept in fields, so updatePoints can
    // swap them by identity instead of rebuilding them.
    _middleScrollPane   = getMiddlePane();              // constant
    _licenseLabel       = new BLabel(BKmcCommanderGatewayService.NOT_LICENSED_MESSAGE);   
    setContent(_setupViewPane);
  }
  
  /**
   * Builds the header bar: the title sits on the left and a gray canvas fills the centre, so the
   * gray band runs the full width.
   */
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
   * Builds the navigation column: Points is a plain label in a different font style to mark the
   * current view, while Setup and Jobs are hyperlinks created with BOrd.NULL that get real ords in
   * doLoadValue.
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
    BLabel pointsLabel        = new BLabel("Points"); 
    pointsLabel.setForeground(white);
    pointsLabel.setFont(BFont.make("sans-serif", 11, 3));
    _jobsLabel                = new BHyperlinkLabel("Jobs", BOrd.NULL);
    _jobsLabel.setForeground(white);
    _jobsLabel.setFont(BFont.make("sans-serif", 11));
    _setupLabel               = new BHyperlinkLabel("Setup", BOrd.NULL);
    _setupLabel.setForeground(white);
    _setupLabel.setFont(BFont.make("sans-serif", 11));
    // The grid has one column, so the labels stack in the order Setup, Points, Jobs.
    leftEdgeGrid.add(null, _setupLabel);
    leftEdgeGrid.add(null, pointsLabel);
    leftEdgeGrid.add(null, _jobsLabel);
    leftEdgeBorder.setContent(leftEdgeGrid);
    
    // The gray canvas fills the space between the menu at the top and the logo at the bottom.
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
   * Creates _pointsTableModel as a side effect, and updatePoints depends on it, so the constructor
   * must run this before any value is loaded.
   */
  private BScrollPane getMiddlePane()
  {
    BBorderPane pointsPane = new BBorderPane();
    pointsPane.setPadding(BInsets.make(0, 0, 0, 0));
    
    _pointsTableModel = new DefaultTableModel(_columnNames);
    BTable table = new BTable(_pointsTableModel);
    table.setColorRows(true);
    pointsPane.setContent(table);

    // Use a default loaded BBorder
    pointsPane.setBorder(BBorder.solid);

    BScrollPane scrollPane = new BScrollPane();
    scrollPane.setVpolicy(BScrollBarPolicy.asNeeded);
    scrollPane.setHpolicy(BScrollBarPolicy.asNeeded);
    scrollPane.setContent(pointsPane);
    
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

    // Both links open sibling views of the same loaded object.
    _jobsLabel.setOrd(BOrd.make("view:kmcCommanderGateway:KmcCommanderGatewayJobsView"));
    _setupLabel.setOrd(BOrd.make("view:kmcCommanderGateway:KmcCommanderGatewaySetupView"));

    // The first refresh comes after 1000 ms, then once every second.
    startUpdatePointsTimer(1000);
  }
  
  /**
   * Stops any running timer first, so loading again never leaves two timers driving updatePoints.
   */
  private void startUpdatePointsTimer(long delayMillis)
  {
    // if timer already exists
    stopUpdatePointsTimer();
    
    _updatePointsTimer = new Timer();
    //Schedule one run after the delay and then every second there after
    _updatePointsTimer.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        // The Timer's own background thread only hands the refresh to the UI thread.
        EventQueue.invokeLater(() -> updatePoints());
      }
    }, delayMillis, 1000);
  }
  
  /**
   * Nulling the field makes later calls do nothing, and lets startUpdatePointsTimer call this
   * safely when no timer exists.
   */
  private void stopUpdatePointsTimer()
  {
    if(_updatePointsTimer != null)
    {
      _updatePointsTimer.cancel();
      _updatePointsTimer = null;
    }
  }
  
  /**
   * Refresh the points table
   */
  private void updatePoints()
  {
    // Saves the user's sort column and direction, because the Device Name sort below reorders the
    // table; they are reapplied at the end of the success branch.
    _sortColumn = _pointsTableModel.getTable().getSortColumn();
    _isSortAsc  = _pointsTableModel.getTable().isSortAscending();

    // The service answers with a JSON string: "response" marks success or error, "message"
    // explains an error, and "results" lists the points on success.
    BString jsonResponse          = _service.getPoints();
    JSONTokener tokener           = new JSONTokener(jsonResponse.getString());
    JSONObject responseObject     = new JSONObject(tokener);

    // Only a successful response updates the table and the license pane. On error the table keeps
    // its last rows, and the dialog is shown once until a response succeeds again.
    if(responseObject.getString("response").equals(BKmcCommanderGatewayService.RESPONSE_ERROR))
    {
      if(!_errorShown)
      {
        _errorShown = true;
        BDialog.error(getShell(), "getPoints() failed: " + responseObject.getString("message"));
      }
    }
    else
    {
      _errorShown = false;
      // Each result needs an "ord" entry; any other key that is missing becomes an empty string.
      JSONArray pointsArray = responseObject.getJSONArray("results");
      for(int i=0; i<pointsArray.length(); i++)
      {
        JSONObject entry = (JSONObject)pointsArray.get(i);
        String ord                      = entry.getString("ord");
        String deviceName               = entry.has("devicename")     ? entry.getString("devicename")     : "";
        String name                     = entry.has("name")           ? entry.getString("name")           : "";
        String displayName              = entry.has("displayname")    ? entry.getString("displayname")    : "";
        String curVal                   = entry.has("curVal")         ? (entry.get("curVal") == null       ? "" : entry.get("curVal").toString())         : "";
        // The Value cell joins value and status: curVal 72.5 with curStatus ok gives "72.5 {ok}",
        // and with both keys absent the cell is " {}".
        curVal                         += " {" + (entry.has("curStatus") ? (entry.get("curStatus") == null   ? "" : entry.get("curStatus").toString())   : "") + "}";
        String errorMessage             = entry.has("errorMessage")   ? (entry.get("errorMessage") == null ? "" : entry.get("errorMessage").toString()) : "";

        // Look to see if the row already exists
        boolean rowExists = false;
        // Finds an existing row by a linear scan of column 0, so each tick costs rows times
        // results comparisons.
        for(int row=0; row<_pointsTableModel.getRowCount(); row++)
        {
          // If the ord already exists, simply update the corresponding row
          if(_pointsTableModel.getValueAt(row, 0).toString().equals(ord))
          {
            _pointsTableModel.set(row, 1, deviceName);
            _pointsTableModel.set(row, 2, name);
            _pointsTableModel.set(row, 3, displayName);
            _pointsTableModel.set(row, 4, curVal);
            _pointsTableModel.set(row, 5, errorMessage);

            rowExists = true;
            break;
          }          
        }
        // If the row didn't exist, add a new one
        if(rowExists  == false)
        {
          // The array order must match _columnNames, with the slot path key in column 0.
          _pointsTableModel.addRow(new String[] {ord, deviceName, name, displayName, curVal, errorMessage});
        }
      }

      // Check rows for updated data deletions
      for(int i=_pointsTableModel.getRowCount()-1; i>=0; i--)
      {
        // Rows are walked from last to first so that removeRow(i) never shifts a row still waiting
        // to be checked; a row stays only if some result has the same ord.
        boolean found = false;
        // Loop through the incoming data
        for(int j=0; j<pointsArray.length(); j++)
        {          
          String pointSlotPath  = pointsArray.getJSONObject(j).getString("ord");
          if(pointSlotPath.equals(_pointsTableModel.getValueAt(i, 0)))
          {
            found = true;
            break;
          }
        }
        if(!found)
        {
          // A point missing from this response is dropped from the table.
          _pointsTableModel.removeRow(i);
        }
      }

      // Sort by Device Name column
      for(int i=0; i<_columnNames.length; i++)
      {
        // Finds the Device Name column by its header text rather than a fixed index, then sorts
        // the model ascending by it.
        if(_columnNames[i].equals(DEVICE_NAME))
        {
          _pointsTableModel.sortByColumn(i, true);
          break;
        }
      }

      // The license is checked only after a successful response. The identity checks call
      // setCenter only when the shown pane actually has to change.
      if(_service.isLicenseValid().getBoolean())
      {   
        if(_setupViewPane.getCenter() != _middleScrollPane)
        {
          _setupViewPane.setCenter(_middleScrollPane);
        }
      }
      else // Not valid
      {
        if(_setupViewPane.getCenter() != _licenseLabel)
        {
          _setupViewPane.setCenter(_licenseLabel);
        }
      }
      // Reapplies the sort the user had before this refresh.
      _pointsTableModel.getTable().sortByColumn(_sortColumn, _isSortAsc);
    }
  } 
  
  /**
   * Cancelling the timer ends the polling when the view is left; the next doLoadValue starts it
   * again.
   */
  @Override
  public void deactivated()
  {
    super.deactivated(); 
    stopUpdatePointsTimer();
  }
 
  /**
   * The gray brush paints the header and navigation backgrounds.
   */
  public static BBrush specialBorderGray    = BBrush.makeSolid(BColor.make("#404040"));
  public static BBrush white                = BBrush.makeSolid(BColor.white);

  private BHyperlinkLabel _jobsLabel = null;
  private BHyperlinkLabel _setupLabel = null;
  private DefaultTableModel _pointsTableModel = null;
  private BKmcCommanderGatewayService _service = null;
  private BScrollPane        _middleScrollPane = null;
  private BLabel             _licenseLabel = null;
  private BEdgePane          _setupViewPane = null;
  private Timer              _updatePointsTimer = null;
  /**
   * Holds the user's table sort from the start of updatePoints until it is reapplied.
   */
  private int                _sortColumn = -1;
  private boolean            _isSortAsc = true;
  private boolean            _errorShown = false;
  private static String      DEVICE_NAME = "Device Name";
  /**
   * Column positions must match the indexes used in set(row, 1..5) and in addRow; column 0 is the
   * row key.
   */
  private static String[]    _columnNames = {"Slot Path", DEVICE_NAME, "Name", "Display Name", "Value", "Error"};

  /**
   * Company logo image shown in the left pane.
   */
  public static final BImage COMPANY_LOGO = BImage.make(BOrd.make("module://kmcBACnet/com/obnenia/bacnet/ui/images/company-logo.png"));

}
