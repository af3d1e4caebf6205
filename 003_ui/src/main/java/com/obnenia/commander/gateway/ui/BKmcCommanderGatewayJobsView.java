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
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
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

/**
 * BKmcCommanderGatewayJobsView provides a view of the Commander job
 * activity.
 */
public class BKmcCommanderGatewayJobsView extends BWbView
{
    
    /**
     * Builds the top, left and middle panes of the view.
     */
    public BKmcCommanderGatewayJobsView()
    {
        // The center is left empty here. doLoadValue fills it with either the jobs table or the
        // license label. Both are built below so they can be swapped without rebuilding.
        _setupViewPane = new BEdgePane();
        _setupViewPane.setTop( getTopPane() );
        _setupViewPane.setLeft( getLeftPane() );
        _middleScrollPane = getMiddlePane();
        _licenseLabel = new BLabel( BKmcCommanderGatewayService.NOT_LICENSED_MESSAGE );
        setContent( _setupViewPane );
    }
    
    /**
     * Top is common accross all views
     * @return The top of the screen, usually the same on every page.
     */
    private BEdgePane getTopPane() {
        BEdgePane topEdgePane = new BEdgePane();
        BLabel topLeftLabel = new BLabel("KMC Commander Gateway Service");
        topLeftLabel.setBackground( specialBorderGray );
        topLeftLabel.setForeground( BKmcCommanderGatewayJobsView.white);
        topLeftLabel.setFont(BFont.make( "sans-serif", 18.0, 1));
        topLeftLabel.setPadding(BInsets.make( 5.0, 0.0, 5.0, 5.0));
        BCanvasPane topCenterCanvas = new BCanvasPane();
        topCenterCanvas.setBackground( BKmcCommanderGatewayJobsView.specialBorderGray);
        topCenterCanvas.setViewSize( BSize.make( 20.0, 20.0));
        topEdgePane.setLeft( topLeftLabel);
        topEdgePane.setCenter( topCenterCanvas);
        return topEdgePane;
    }
    
    /**
     * Left pane is custom to each view.
     * @return The left pane of the screen.
     */
    private BEdgePane getLeftPane()
    {
        BEdgePane leftEdgePane = new BEdgePane();
        BBorderPane leftEdgeBorder = new BBorderPane();
        leftEdgeBorder.setFill( specialBorderGray );
        BGridPane leftEdgeGrid = new BGridPane();
        leftEdgeGrid.setColumnCount( 1 );
        leftEdgeGrid.setRowGap( 10.0 );
        leftEdgeGrid.setHalign( BHalign.left );
        // Both hyperlink labels start with a null ord. doLoadValue points them at the points and
        // setup views once a value is loaded.
        _pointsLabel = new BHyperlinkLabel( "Points", BOrd.NULL);
        _pointsLabel.setForeground( white );
        _pointsLabel.setFont(BFont.make("sans-serif", 11.0));
        BLabel jobsLabel = new BLabel( "Jobs");
        jobsLabel.setForeground( white );
        jobsLabel.setFont(BFont.make("sans-serif", 11.0, 3 ));
        _setupLabel = new BHyperlinkLabel( "Setup", BOrd.NULL);
        _setupLabel.setForeground( white );
        _setupLabel.setFont(BFont.make("sans-serif", 11.0));
        leftEdgeGrid.add(null, _setupLabel);
        leftEdgeGrid.add(null, _pointsLabel);
        leftEdgeGrid.add(null, jobsLabel);
        leftEdgeBorder.setContent( leftEdgeGrid );
        
        BCanvasPane leftEdgeCenter = new BCanvasPane();
        leftEdgeCenter.setBackground( specialBorderGray );

        BLabel leftEdgeLogoLabel = new BLabel( COMPANY_LOGO );
        leftEdgeLogoLabel.setBackground( specialBorderGray );
        leftEdgeLogoLabel.setPadding( BInsets.make( 5.0, 5.0, 5.0, 5.0 ) );
        
        leftEdgePane.setTop( leftEdgeBorder );
        leftEdgePane.setCenter( leftEdgeCenter );
        leftEdgePane.setBottom( leftEdgeLogoLabel );
        return leftEdgePane;
    }
    
    private BScrollPane getMiddlePane() {
        BBorderPane jobsPane = new BBorderPane();
        jobsPane.setPadding(BInsets.make( 0.0, 0.0, 0.0, 0.0 ));
        // There are two columns: the job timestamp, then the job text under a blank header.
        _jobsTableModel = new DefaultTableModel(new String[]{ "Commander Activity", "" });
        BTable table = new BTable( _jobsTableModel );
        table.setColorRows( true);
        jobsPane.setContent( table );
        jobsPane.setBorder( BBorder.solid );

        BScrollPane scrollPane = new BScrollPane();
        scrollPane.setVpolicy( BScrollBarPolicy.asNeeded );
        scrollPane.setHpolicy( BScrollBarPolicy.asNeeded );
        scrollPane.setContent( jobsPane );
        
        return scrollPane;
    }
    
    /** Static type defined in terms of Java type. */
    public Type getType()                { return TYPE; }
    public static final Type TYPE = Sys.loadType(BKmcCommanderGatewayJobsView.class);
    
    /**
     * Initializing method(user invoked):It will be called 
     * on first-time opening of view when the value given 
     * to view is a BObject and the context a BContext.
     *
     * @param value BObject which should contain the appropriate data.
     * @param cx context passed in by caller.
     */
    @Override
    protected void doLoadValue( BObject value, Context cx )
    {
        _service = (BKmcCommanderGatewayService) value;
        _pointsLabel.setOrd( BOrd.make( "view:kmcCommanderGateway:KmcCommanderGatewayPointsView" ) );
        _setupLabel.setOrd( BOrd.make( "view:kmcCommanderGateway:KmcCommanderGatewaySetupView" ) );
        // This is the first choice of center. Each refresh repeats it.
        _setupViewPane.setCenter( _service.isLicenseValid().getBoolean() ? _middleScrollPane : _licenseLabel );

        // The first refresh comes after one second, then one every second after that.
        startUpdateJobsTimer( 1000L );
    }
    
    /**
     * Start timer that refreshes the jobs table every second.
     * @param delayMillis delay in milliseconds until the first refresh
     */
    private void startUpdateJobsTimer( long delayMillis )
    {
        // Any earlier timer is cancelled first, so loading the view again never leaves two timers
        // refreshing the same table.
        stopUpdateJobsTimer();
        _updateJobsTimer = new Timer();
        _updateJobsTimer.schedule( new TimerTask()
        {
            @Override
            public void run()
            {
                // The Timer's own background thread only hands the refresh to the UI thread,
                // which owns the widgets.
                EventQueue.invokeLater( () -> updateJobs() );
            }
        }, delayMillis, 1000L);
    }
    
    /**
     *  Stop the timer that refreshes the jobs table.
     */
    private void stopUpdateJobsTimer()
    {
        if( _updateJobsTimer != null )
        {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // start creates a new one.
            _updateJobsTimer.cancel();
            _updateJobsTimer = null;
        }
    }

    private void updateJobs()
    {
        // The table is rebuilt from scratch on each tick rather than merged, so it shows exactly
        // the latest completed-jobs list.
        _jobsTableModel.removeAllRows();
        _service.loadSlots();
        // A parse exception thrown here ends this refresh only; the next tick tries again.
        JSONArray jsonArray = new JSONArray( new JSONTokener( _service.getCompletedJobs() ) );   
        // Rows are added from the last array element to the first. For three jobs, index 2 becomes
        // the top row and index 0 the bottom.
        for ( int i = jsonArray.length() - 1; i >= 0; i-- )
        {
            JSONObject jsonObject = jsonArray.getJSONObject( i );
            // A missing key yields an empty cell instead of an exception.
            _jobsTableModel.addRow( new String[]{ jsonObject.has( "timeStamp" ) ? jsonObject.getString( "timeStamp" ) : "", jsonObject.has( "job" ) ? jsonObject.getString( "job" ) : "" } );
        }
        // The license is checked again on every tick, so the center swaps between table and
        // message while the view stays open.
        _setupViewPane.setCenter( _service.isLicenseValid().getBoolean() ? _middleScrollPane : _licenseLabel );
    }

    @Override
    public void deactivated()
    {
        super.deactivated();
        // This stops the background refresh when the view is left. doLoadValue starts it again.
        stopUpdateJobsTimer();
    }
    
    /* Public variables */
    public static BBrush specialBorderGray = BBrush.makeSolid( BColor.make( "#404040" ) );
    public static BBrush white = BBrush.makeSolid( BColor.white );
    
    /* Private variables */
    private BHyperlinkLabel _pointsLabel = null;
    private BHyperlinkLabel _setupLabel = null;
    private DefaultTableModel _jobsTableModel = null;
    private BKmcCommanderGatewayService _service = null;
    private BScrollPane _middleScrollPane = null;
    private BLabel _licenseLabel = null;
    private BEdgePane _setupViewPane = null;
    private Timer _updateJobsTimer = null;
    
    /* Ressources */
    
    /** The company logo. */
    public static final BImage COMPANY_LOGO = BImage.make( BOrd.make( "module://kmcBACnet/com/obnenia/bacnet/ui/images/company-logo.png" ) );
}
