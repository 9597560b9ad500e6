package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.gui.log.GuiAppender;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

/**
 * The main window holds the layered view, optionally split vertically above a log pane.
 */
public class MainFrame extends JFrame {

	/**
	 * Delay in milliseconds before the process exits after the window is closed.
	 */
	private static final long SYSTEM_EXIT_DELAY = 2000;

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(MainFrame.class);

	private JComponent logPnl;
	private JComponent mainComponent;

	private JSplitPane splitPane;

	private boolean splitView = Prefs.getBoolean("show_log_panel", true);

	/**
	 * Divider position in pixels, remembered while the log pane is hidden.
	 */
	private int lastDividerLocation = 400;

	/**
	 * the component controller provides access to the different typs of com-
	 * ponents, contains the sensor proxy and holds the view, where data
	 * objects are turned into a (visual) graphical representation
	 */
	private final GuiComponentController guiCompCtrl;

	public MainFrame(String label) {
		super(label);
		// Must run before the frame becomes displayable, since Swing rejects setUndecorated
		// afterwards.
		setUndecorated(Prefs.getBoolean("main_window_overhead_minimal", false));
		this.guiCompCtrl = new GuiComponentController();

		init();
	}

	private void init() {
		super.addWindowListener(createClosingEvent());

		/*
		 *  create sensor proxy
		 */
		this.guiCompCtrl.setSensorProxy(new SensorPackageProxy(CompCtrl.getSensorManager()));
		this.guiCompCtrl.setMainFrame(this);

		/*
		 * create view and menu bar
		 */
		getContentPane().setLayout(new BorderLayout());
		// setupViewer registers the view on the controller, and GuiCtrl below reads it, so this
		// must come first.
		this.mainComponent = setupViewer();

		GuiCtrl guiCtrl = new GuiCtrl(this.guiCompCtrl, this.guiCompCtrl.getView(), CompCtrl.getTrackRepository());
		this.guiCompCtrl.setGuiCtrl(guiCtrl);
		CompCtrl.setUiCtrl(guiCtrl);

		// The menu bar is built after GuiCtrl is set on the controller.
		this.guiCompCtrl.setMenubar(new MenuBar(this.guiCompCtrl));

		/*
		 * set menu bar visibility depending on global settings
		 */
		if (!Prefs.getBoolean("main_window_overhead_minimal", false)) {
			setJMenuBar(guiCompCtrl.getMenubar());
		}

		logPnl = setupLogPane();

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		splitPane.setDividerLocation(this.lastDividerLocation);
		// The view at the top receives 80% of any extra height.
		splitPane.setResizeWeight(.8d);

		refreshView();

		log.info("GUI initialized");
	}

	private void refreshView() {
		Component[] comps = getContentPane().getComponents();

		if (splitView) {
			for (int i = 0; i < comps.length; i++) {
				// Detaches the view from the content pane before it is placed in the split pane.
				if (comps[i] == mainComponent) {
					getContentPane().remove(mainComponent);
					break;
				}
			}

			splitPane.setTopComponent(mainComponent);
			splitPane.setBottomComponent(logPnl);
			splitPane.setDividerLocation(this.lastDividerLocation);
			getContentPane().add(splitPane, BorderLayout.CENTER);

		} else {
			// Saves the divider position before the split pane is removed so it can be restored
			// when the log pane is shown again.
			this.lastDividerLocation = splitPane.getDividerLocation();
			for (int i = 0; i < comps.length; i++) {
				if (comps[i] == splitPane) {
					getContentPane().remove(splitPane);
					break;
				}
			}

			// Adding the view here takes it out of the split pane, because an AWT component has
			// only one parent.
			getContentPane().add(mainComponent, BorderLayout.CENTER);
		}

		// The content pane's children changed, so the layout has to be revalidated.
		validate();
		repaint();
	}

	/**
	 * Open a new model by loading the indicated file. An error is logged,
	 * if any problem occured during loading.
	 * 
	 * @param f file to open
	 */
	protected void openModel(File f) {
		try {
			CompCtrl.getBackend().load(f);
			// The floor and layer menus are refreshed only after a successful load.
			guiCompCtrl.getMenubar().renewAvailableFloorsMnu();
			guiCompCtrl.getGuiCtrl().updateLayerMenu();
		} catch (Exception e) {
			log.error("could not load file: " + f.getAbsolutePath(), e);
		}
	}

	private WindowListener createClosingEvent() {
		return new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				SensorPackageProxy proxy = guiCompCtrl.getSensorProxy();
				if (proxy != null) {
					// Sensors are stopped before the frames are disposed.
					proxy.stopAll();
				}

				Frame[] frames = Frame.getFrames();
				for (int i = 0; i < frames.length; i++) {
					log.debug("dispose: " + frames[i].getClass().getName());
					frames[i].dispose();
				}

				/*
				 * schedule System.exit() some time in the not too close future.
				 */
				Timer timer = new Timer("System.exit(..) task timer", true);
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						log.info("Exit System");
						System.exit(0);
					}
				}, SYSTEM_EXIT_DELAY);
				
			}
		};
	}

	protected void setShowLogFrame(boolean enable) {
		splitView = enable;
		refreshView();
	}

	/**
	 * @return splitView
	 */
	protected boolean getShowLogFrame() {
		return splitView;
	}

	private JComponent setupLogPane() {
		JTextArea ta = new JTextArea();
		ta.setEditable(false);
		// Never the focus owner, so typed numbers reach the key bindings of the view.
		ta.setFocusable(false);
		// The log appender writes into this text area.
		GuiAppender.setTextArea(ta);

		return new JScrollPane(ta);
	}

	private JScrollPane setupViewer() {
		LayeredView viewer = new LayeredView(null, false);
		this.guiCompCtrl.setView(viewer);

		JScrollPane scroll = new JScrollPane(viewer);

		/*
		 * do not show scroll bars when set to "minimal overhead"
		 */
		if (Prefs.getBoolean("main_window_overhead_minimal", false)) {
			scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		}

		// The viewer is initialised with the viewport only after it has been wrapped in the scroll
		// pane.
		viewer.init(scroll.getViewport());

		return scroll;
	}

}
