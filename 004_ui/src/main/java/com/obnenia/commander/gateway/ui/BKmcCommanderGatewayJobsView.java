/*
 * Shows the gateway service's completed Commander jobs in a two-column table that refreshes every
 * second. The constructor builds an edge pane with a header, a left navigation column and a
 * scrollable table. doLoadValue binds the service, points the Setup and Points links at their
 * views, picks the center (table or license message) and starts a timer. Each tick posts
 * updateJobs to the AWT event queue, which rebuilds the table from the service's JSON and
 * re-checks the license. deactivated cancels the timer.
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
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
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

public class BKmcCommanderGatewayJobsView extends BWbView
{
  
  /*-
  class BKmcCommanderGatewayJobsView
  {
    properties
    {
    }
  
    actions
    {
    }
  }
   -*/

public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BKmcCommanderGatewayJobsView.class);

  public BKmcCommanderGatewayJobsView()
  {
    // The center of this pane is left unset here; doLoadValue chooses it once the service's
    // license state is known.
    _setupViewPane = new BEdgePane();
    
    _setupViewPane.setTop(getTopPane());
    _setupViewPane.setLeft(getLeftPane());
    
    _middleScrollPane = getMiddlePane();
    
    _licenseLabel = new BLabel(BKmcCommanderGatewayService.NOT_LICENSED_MESSAGE);
    _licenseLabel.setBackground(BKmcCommanderGatewaySetupView.specialBodyGray);
    
    setContent(_setupViewPane);
  }
  
  private BEdgePane getTopPane()
  {
    BEdgePane topEdgePane = new BEdgePane();
    
    BLabel topLeftLabel = new BLabel("KMC Commander Gateway Service");
    topLeftLabel.setBackground(BKmcCommanderGatewaySetupView.specialBorderGray);
    topLeftLabel.setForeground(BKmcCommanderGatewaySetupView.yellow);
    topLeftLabel.setFont(BFont.make("sans-serif", 11.0, 1));
    topLeftLabel.setPadding(BInsets.make(5.0,0.0,5.0,5.0));
    
    BCanvasPane topCenterCanvas = new BCanvasPane();
    topCenterCanvas.setBackground(BKmcCommanderGatewaySetupView.specialBorderGray);
    topCenterCanvas.setViewSize(BSize.make(20.0,20.0));
    
    topEdgePane.setLeft(topLeftLabel);
    topEdgePane.setCenter(topCenterCanvas);
    
    return topEdgePane;
  }
  
  private BEdgePane getLeftPane()
  {
    BEdgePane leftEdgePane = new BEdgePane();
    
    BBorderPane leftEdgeBorder = new BBorderPane();
    leftEdgeBorder.setFill(BKmcCommanderGatewaySetupView.specialBorderGray);
    
      BGridPane leftEdgeGrid = new BGridPane();
      leftEdgeGrid.setColumnCount(1);
      leftEdgeGrid.setRowGap(10.0);
      leftEdgeGrid.setHalign(BHalign.left);
    
        // Both links start with BOrd.NULL and only get real view ords in doLoadValue, after a
        // value is loaded.
        _pointsLabel = new BHyperlinkLabel("Points", BOrd.NULL);
        _pointsLabel.setForeground(BKmcCommanderGatewaySetupView.white);
        _pointsLabel.setFont(BFont.make("sans-serif", 11.0));
        
        BLabel jobsLabel = new BLabel("Jobs");
        jobsLabel.setForeground(BKmcCommanderGatewaySetupView.white);
        jobsLabel.setFont(BFont.make("sans-serif", 11.0, 3));
        
        _setupLabel = new BHyperlinkLabel("Setup", BOrd.NULL);
        _setupLabel.setForeground(BKmcCommanderGatewaySetupView.white);
        _setupLabel.setFont(BFont.make("sans-serif", 11.0));
      
        // Single-column grid, so the items stack top to bottom as Setup, Points, Jobs; Jobs is a
        // plain label because it is the current view.
        leftEdgeGrid.add(null, _setupLabel);
        leftEdgeGrid.add(null, _pointsLabel);
        leftEdgeGrid.add(null, jobsLabel);
      
      leftEdgeBorder.setContent(leftEdgeGrid);
      
      BCanvasPane leftEdgeCenter = new BCanvasPane();
      leftEdgeCenter.setBackground(BKmcCommanderGatewaySetupView.specialBorderGray);
      
      leftEdgePane.setTop(leftEdgeBorder);
      leftEdgePane.setCenter(leftEdgeCenter);
    
    return leftEdgePane;
  }
  
  private BScrollPane getMiddlePane()
  {
    
    BBorderPane jobsPane = new BBorderPane();
    jobsPane.setPadding(BInsets.make(20.0,0.0,0.0,20.0));
    
      // Column 0 holds the job's timeStamp and column 1 the job text; the second header is
      // deliberately blank.
      _jobsTableModel = new DefaultTableModel(new String[]{"Commander Activity",""});
      
      final BTable table = new BTable(_jobsTableModel);
      table.setColorRows(true);
      
      jobsPane.setContent(table);
    
    BScrollPane scrollPane = new BScrollPane();
    scrollPane.setVpolicy(BScrollBarPolicy.asNeeded);
    scrollPane.setHpolicy(BScrollBarPolicy.asNeeded);
    scrollPane.setViewportBackground(BKmcCommanderGatewaySetupView.specialBodyGray);
    
    scrollPane.setContent(jobsPane);
    
    return scrollPane;
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    // The cast throws ClassCastException if the view is loaded with any other object type.
    _service = (BKmcCommanderGatewayService)value;
    
    _pointsLabel.setOrd(BOrd.make("view:kmcCommanderGateway:KmcCommanderGatewayPointsView"));
    _setupLabel.setOrd(BOrd.make("view:kmcCommanderGateway:KmcCommanderGatewaySetupView"));
    
    _setupViewPane.setCenter(_service.isLicenseValid().getBoolean() ? _middleScrollPane : _licenseLabel);
    
    // First refresh comes 1000 ms after loading, then every 1000 ms.
    startUpdateJobsTimer(1000);

  }
  
  private void startUpdateJobsTimer(long delay)
  {
    // Cancels any earlier timer first, so loading a value again does not leave two timers
    // refreshing the same table.
    stopUpdateJobsTimer();
    
    _updateJobsTimer = new Timer();
    // Fixed-delay schedule: the delay is measured from the end of the previous run, on the Timer's
    // own background thread.
    _updateJobsTimer.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        // The refresh itself runs on the UI thread, which owns the table and the panes.
        EventQueue.invokeLater(() -> updateJobs());
      }
    }, delay, 1000);
  }
  
  private void stopUpdateJobsTimer()
  {
    if(_updateJobsTimer != null)
    {
      // Cancelling stops future ticks, but a refresh already posted to the event queue can still
      // run once.
      _updateJobsTimer.cancel();
      _updateJobsTimer = null;
    }
  }
  
  private void updateJobs()
  {
    // The table is cleared and fully rebuilt on every tick, so it always mirrors the latest jobs
    // string exactly.
    _jobsTableModel.removeAllRows();
    
    // Called on every tick before the completed jobs are read.
    _service.loadSlots();
    // The jobs string must be JSON array text; anything else makes the parser throw on the event
    // thread and this refresh is lost.
    JSONArray jsonArray = new JSONArray(new JSONTokener(_service.getCompletedJobs()));
    
    // Walks the array backwards so the last entry is shown first; entries [a, b, c] become rows c,
    // b, a.
    for(int i=jsonArray.length()-1; i>=0; i--)
    {
      JSONObject entry = jsonArray.getJSONObject(i);
      
      // A missing key gives an empty cell instead of a JSON exception.
      _jobsTableModel.addRow(new String[]{entry.has("timeStamp") ? entry.getString("timeStamp") : "", entry.has("job") ? entry.getString("job") : ""});
    }
    
    // Repeating the license check each tick lets the view swap between table and license message
    // without being reloaded.
    _setupViewPane.setCenter(_service.isLicenseValid().getBoolean() ? _middleScrollPane : _licenseLabel);
  }
  
  @Override
  public void deactivated()
  {
    super.deactivated();
    
    // Stops the once-a-second calls into the service after the view is deactivated.
    stopUpdateJobsTimer();
  }

  private BHyperlinkLabel _pointsLabel = null;
  
  private BHyperlinkLabel _setupLabel = null;
  
  private DefaultTableModel _jobsTableModel = null;
  
  private BKmcCommanderGatewayService _service = null;
  
  /**
   * Kept as a field so the same scroll pane and its table can be swapped back into the center.
   */
  private BScrollPane _middleScrollPane = null;
  
  private BLabel _licenseLabel = null;
  
  private BEdgePane _setupViewPane = null;
  
  /**
   * Null whenever no refresh timer is running.
   */
  private Timer _updateJobsTimer = null;
}
