/*
 * Builds the main window's menu bar (File, Actions, Reposition, Navigation, View, Options) and
 * wires each item to the GuiComponentController, its gui controller, its sensor proxy or the
 * CompCtrl accessors. Most listeners are thin: they may ask the user for a file, port or device
 * and then pass the choice on. Each sensor submenu pairs a start item and a stop item that enable
 * each other, and shares a write-to-file checkbox and a time logger between them. The View menu
 * keeps two placeholder submenus that the public renew methods later swap in place. The
 * currentPath field is shared by the file dialogs.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.controller.PositionCtrl;
import at.ixdavan.bauinf.gui.log.GuiAppender;
import at.ixdavan.bauinf.gui.log.LoggerConfigAction;
import at.ixdavan.bauinf.io.CADMSFileFilter;
import at.ixdavan.bauinf.io.CombinedFileFilter;
import at.ixdavan.bauinf.io.IPSFileFilter;
import at.ixdavan.bauinf.io.MultiSensorSampleFileFilter;
import at.ixdavan.bauinf.io.SampleFileFilter;
import at.ixdavan.bauinf.plausibility.CorrectedPositionConsumer;
import at.ixdavan.bauinf.sensor.BTSensorIO;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.SerialSensorIO;
import at.ixdavan.bauinf.sync.DataToNetworkCopier;
import at.ixdavan.bauinf.utils.ChangingDevIdFilter;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.IdUtil;
import at.ixdavan.bauinf.utils.Prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.bluetooth.BluetoothStateException;
import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;
import org.freehep.graphicsbase.util.export.ExportDialog;
import org.freehep.graphicsio.exportchooser.ImageExportFileType;

/**
 * A JMenuBar whose menus are all built once, in the constructor. Afterwards only the layer and
 * floor submenus of the View menu are rebuilt.
 */
public class MenuBar extends JMenuBar {

	/**
	 * Suffix used both by the save-log chooser filter and by getFinalName when it completes a file
	 * name without an extension.
	 */
	private static final String LOG_FILE_ENDING = ".log";
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MenuBar.class);
	/**
	 * Start directory for the floor-plan and save-log choosers. It begins as the parent folder of
	 * the file stored under the startup preference. It is updated after each approved open,
	 * save-log, positions-file or samples-file dialog.
	 */
	private File currentPath = Prefs.getFile(
            "load_on_startup_file_path", "user.home")
        .getParentFile();
	/**
	 * Current floors submenu inside mnuView. renewAvailableFloorsMnu replaces the object, so the
	 * field must always point to the instance actually in the menu, or replace finds nothing.
	 */
	private JMenu mnuFloors;
	/**
	 * Current layers submenu inside mnuView, kept in step with the menu in the same way as
	 * mnuFloors.
	 */
	private JMenu mnuLayers;
	/**
	 * Created when the field is initialised so createViewMnu fills this same instance and the
	 * renew methods can search it for the placeholders to swap.
	 */
	private JMenu mnuView = new JMenu("View");
	/**
	 * Created on the first enable of speech recognition and reused on later toggles, so
	 * stopRecognize always reaches the instance that was started.
	 */
	private SpeechRec speechRec;

	/**
	 * Kept as a field so updateNavItem can untick it from outside the menu construction.
	 */
	private JCheckBoxMenuItem showNavItem;
	private GuiComponentController guiCtrl;

	/**
	 * guiCtrl has to be assigned before init runs, because every menu builder reads it (main
	 * frame, gui controller, centering thread) while constructing items.
	 */
	public MenuBar(GuiComponentController guiCtrl) {
		this.guiCtrl = guiCtrl;
		init();
	}

	/**
	 * The order of these add calls is the left-to-right order of the menus on the bar.
	 */
	private void init() {
		add(createFileMnu());
		add(createActionsMnu());
		add(createRepositioningMnu());
		add(createNavigationMnu());
		add(createViewMnu());
		add(createOptionsMnu());
	}

	private JMenu createFileMnu() {
		JMenu mnuFile = new JMenu("File");

		mnuFile.add(getMnuOpen(guiCtrl));
		mnuFile.addSeparator();

		// The export item is added only when the export dialog class resolves. Without that
		// library, using the item would fail at run time, so it is left out instead.
		if (isLibraryAvailable("org.freehep.graphicsbase.util.export.ExportDialog"))
			mnuFile.add(getMnuExportToFile(guiCtrl));
		mnuFile.add(getMnuSaveLog(guiCtrl));

		mnuFile.addSeparator();

		// Ctrl+Q triggers the same listener as clicking the item. The mnemonic X applies while the
		// File menu is open.
		JMenuItem mnuExit = new JMenuItem("Exit");
		mnuExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
				KeyEvent.CTRL_MASK));
		mnuExit.setMnemonic(KeyEvent.VK_X);
		// post a closing event so the main frame shuts down as if its window was closed
		mnuExit.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				WindowEvent wClose = new WindowEvent(guiCtrl.getMainFrame(),
						WindowEvent.WINDOW_CLOSING);
				getToolkit().getSystemEventQueue().postEvent(wClose);
				log.info("close application");
			}

		});

		mnuFile.add(mnuExit);

		return mnuFile;
	}

	private JMenu createNavigationMnu() {
		JMenu mnuNavigation = new JMenu("Navigation");
		// Single entry that asks the gui controller for the escape doors. Any display of them
		// happens on that side.
		final JMenuItem searchEscapeDoors = new JMenuItem(
				"Search for escape doors");
		searchEscapeDoors.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				guiCtrl.getGuiCtrl().getEscapeDoors();
			}
			
		});
		mnuNavigation.add(searchEscapeDoors);
		return mnuNavigation;
	}

	private JMenu createRepositioningMnu() {
		JMenu mnuRepositioning = new JMenu("Reposition");
		// Passing null lets the gui controller take the new position from a later mouse click
		// rather than from a given value.
		JMenuItem resetCurrentPosition = new JMenuItem("With Mouse Click");
		resetCurrentPosition.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				guiCtrl.getGuiCtrl().resetCurrentPosition(null);
			}
			
		});
		mnuRepositioning.add(resetCurrentPosition);
		
		
		JMenuItem setPositionWithGrid = new JMenuItem("With Grid");
		/**
		 * should change the gui to handle the interaction with the grid.
		 */
		setPositionWithGrid.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Short instruction shown before grid repositioning starts. The dialog closes
				// itself, so the user need not dismiss it.
				JOptionPane optionPane = new JOptionPane("Use button 1-7 to define position.\nUse 1 to stop procedure.",
								JOptionPane.INFORMATION_MESSAGE);
				final JDialog dialog = optionPane.createDialog(guiCtrl.getMainFrame(),
						"Reset Position");

				// One-shot timer that hides the dialog after 2500 ms. It must be started before
				// setVisible(true), because the dialog from createDialog is modal and that call
				// blocks until the dialog is hidden.
				final Timer timer = new Timer(2500, new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						dialog.setVisible(false);
					}
					
				});
				timer.setRepeats(false);
				timer.start();
				dialog.setVisible(true);
				// Runs only after the dialog is gone, whether the user closed it or the timer
				// fired. Grid input therefore never competes with the modal dialog.
				guiCtrl.getGuiCtrl().setPositionWithGrid();
			}
		});
		mnuRepositioning.add(setPositionWithGrid);
		
		JMenuItem resetInitialPosition = new JMenuItem("With Quadrants");
		// Same auto-closing modal hint as the grid item, then hands over to quadrant-based
		// repositioning once the dialog is hidden.
		resetInitialPosition.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JOptionPane optionPane = new JOptionPane("Use touchpad to define position.",
								JOptionPane.INFORMATION_MESSAGE);
				final JDialog dialog = optionPane.createDialog(guiCtrl.getMainFrame(),
						"Reset Position");

				final Timer timer = new Timer(2500, new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						dialog.setVisible(false);
					}
					
				});
				timer.setRepeats(false);
				timer.start();
				dialog.setVisible(true);
				guiCtrl.getGuiCtrl().setPositionWithQuadrants();
				
			}
			
		});
		mnuRepositioning.add(resetInitialPosition);
		
		mnuRepositioning.addSeparator();
		
		// The remaining repositioning items each make one call on the gui controller and take no
		// input here. The target door or room is worked out there.
		JMenuItem mnuSelectDoor = new JMenuItem("To Door Frame");
		mnuSelectDoor.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				guiCtrl.getGuiCtrl().setPositionToDoorFrame();
			}
			
		});
		mnuRepositioning.add(mnuSelectDoor);
		
		JMenuItem mnuSelectUsedDoor = new JMenuItem("To Used Door");
		mnuSelectUsedDoor.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				guiCtrl.getGuiCtrl().setPositionToUsedDoor();
			}
			
		});
		mnuRepositioning.add(mnuSelectUsedDoor);

		JMenuItem mnuRoomCentre = new JMenuItem("To Current Room Center");
		mnuRoomCentre.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				guiCtrl.getGuiCtrl().setPositionToCurrentRoomCenter();
			}
			
		});
		mnuRepositioning.add(mnuRoomCentre);

		JMenuItem mnuSelectRoom = new JMenuItem("To Adjacent Room Center");
		mnuSelectRoom.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				guiCtrl.getGuiCtrl().setPositionToAdjacentRoomCenter();										
			}
		});
		mnuRepositioning.add(mnuSelectRoom);

		JMenuItem mnuLastRoom = new JMenuItem("To Last Room");
		mnuLastRoom.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				guiCtrl.getGuiCtrl().setPositionToLastRoom();
			}
			
		});
		mnuRepositioning.add(mnuLastRoom);

		
		JMenuItem mnuRepositionUsingCoveredRoute = new JMenuItem("Back on Covered Route");
		mnuRepositionUsingCoveredRoute.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				guiCtrl.getGuiCtrl().repositionUsingCoveredRoute();
			}

		});
		mnuRepositioning.add(mnuRepositionUsingCoveredRoute);
		
		return mnuRepositioning;
	}

	private JMenu createOptionsMnu() {
		JMenu mnuOptions = new JMenu("Options");

		JMenu menLookAndFeels = new JMenu("Look & Feels");
		ButtonGroup group = new ButtonGroup();
		UIManager.LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();

		// One radio item per installed look and feel, all in one ButtonGroup, so picking one
		// unticks the others.
		for (int i = 0; i < infos.length; i++) {
			final UIManager.LookAndFeelInfo info = infos[i];
			JRadioButtonMenuItem mnuTmp = new JRadioButtonMenuItem(info
					.getName());

			mnuTmp.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					changeLookAndFeel(guiCtrl, info.getClassName());
				}
			});

			// Preselects the entry whose display name matches the active look and feel. If none
			// matches, no item starts ticked.
			mnuTmp.setSelected(info.getName().equals(
					UIManager.getLookAndFeel().getName()));
			group.add(mnuTmp);
			menLookAndFeels.add(mnuTmp);
		}

		mnuOptions.add(menLookAndFeels);
		
		// The text, and possibly other properties, come from the action set here, so the item is
		// built without a label.
		JMenuItem loggerConfig = new JMenuItem();
		loggerConfig.setAction(new LoggerConfigAction(guiCtrl.getMainFrame()));
		mnuOptions.add(loggerConfig);
		
		mnuOptions.addSeparator();
		
		JMenuItem colorConfig = new JMenuItem(new TrackColorConfigAction(guiCtrl));
		mnuOptions.add(colorConfig);

		return mnuOptions;
	}

	private JMenu createActionsMnu() {
        // One NetworkActionGroup is shared by the network items below and the network-aware sensor
        // submenu. Raw-data forwarding then uses the same network manager that "Start Network"
        // started.
        final NetworkActionGroup netAction = new NetworkActionGroup(guiCtrl);
		final JMenu mnuActions = new JMenu("Actions");
		mnuActions.add(getMenMicroStrain(guiCtrl));
		mnuActions.add(getMenXsens(guiCtrl, netAction));
		mnuActions.add(getMenAndroid(guiCtrl));
		mnuActions.add(getMenBTGPS(guiCtrl));
        mnuActions.add(getMenMemSense(guiCtrl));
		mnuActions.add(getMnuStartDrm4000(guiCtrl));

		mnuActions.add(getMnuPosFromFile(guiCtrl));

		JMenuItem useMouseClicks = new JMenuItem("Use Mouse Clicks");
		useMouseClicks.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				log.debug("start using mouse clicks");
				guiCtrl.getGuiCtrl().useMouseClicksAsPositions(true);
			}

		});
		useMouseClicks.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M,
				KeyEvent.SHIFT_DOWN_MASK));

		mnuActions.add(useMouseClicks);
		
		// The label first shows the static default id. After the first click it shows the id held
		// by the filter instead.
		final JMenuItem increaseId = new JMenuItem("Increase Device ID (" + 
				IdUtil.DEVICE_ID + ")");
		increaseId.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// On the first click the current consumer of corrected positions is wrapped in a
				// ChangingDevIdFilter and installed in CompCtrl. Later clicks reuse that filter.
				// The cast needs the unwrapped consumer to be a PositionCtrl, or it throws
				// ClassCastException.
				CorrectedPositionConsumer consumer = CompCtrl.getCorPosConsumer();
				if (!(consumer instanceof ChangingDevIdFilter)) {
					ChangingDevIdFilter filter = 
						new ChangingDevIdFilter((PositionCtrl) consumer);
					CompCtrl.setCorPosConsumer(filter);
				}
				// Read back from CompCtrl so the same code path serves both the freshly wrapped
				// case and the already wrapped case.
				ChangingDevIdFilter filterConsumer = (ChangingDevIdFilter) CompCtrl.getCorPosConsumer();
				filterConsumer.increaseId();
				int currentId = filterConsumer.getCurrentDevId();
				// Label and window title both show the id after the increase, e.g. a filter at 3
				// shows "Increase Device ID (4)" after this click.
				increaseId.setText("Increase Device ID (" + currentId + ")");
				guiCtrl.getMainFrame().setTitle("CADMS Test GUI (device #" + currentId + ")");
				log.warn("Be aware changing device ID breaks the network synchronization of positions.");
			}
			
		});
		increaseId.setToolTipText("Be aware changing device ID breaks the network synchronization of positions.");
		mnuActions.add(increaseId);


		mnuActions.addSeparator();

		// Ctrl+P toggles the tick and fires the listener. isSelected already reflects the new
		// state when actionPerformed runs, so ticked means pause and unticked means continue.
		final JCheckBoxMenuItem pauseDataProviding = new JCheckBoxMenuItem(
				"Pause Data From File");
		pauseDataProviding.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
				KeyEvent.CTRL_MASK));
		pauseDataProviding.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (pauseDataProviding.isSelected()) {
					guiCtrl.getSensorProxy().pauseFeedingData();
				} else {
					guiCtrl.getSensorProxy().continueFeedingData();
				}
			}

		});
		mnuActions.add(pauseDataProviding);

		mnuActions.addSeparator();

		// Speech recognition is offered only when the recognizer class from the speech library
		// resolves. The separator follows it so there is no doubled separator when the item is
		// absent.
		if (isLibraryAvailable("edu.cmu.sphinx.recognizer.Recognizer")) {
			mnuActions.add(getMnuSwitchSpeechRecognizer(guiCtrl));
			mnuActions.addSeparator();
		}

		JMenuItem setOrigin = new JMenuItem("Set Origin");
		setOrigin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The message dialog is modal. setOrigin therefore starts only after the user
				// acknowledges the hint, and the next click then defines the origin.
				JOptionPane.showMessageDialog(guiCtrl.getMainFrame(), "Click to define the origin.",
						"Set Origin",
						JOptionPane.INFORMATION_MESSAGE);
				guiCtrl.getGuiCtrl().setOrigin();
			}
		});
		mnuActions.add(setOrigin);

		mnuActions.addSeparator();
		// Network start and neighbour discovery stop and restart all delegate to the shared
		// NetworkActionGroup. Nothing here tracks which of them has run.
		JMenuItem startNetwork = new JMenuItem("Start Network");
		startNetwork.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
               netAction.startNetwork();
		    }
		});
		mnuActions.add(startNetwork);
		JMenuItem stopDiscovery = new JMenuItem("Stop Neighbor Discovery");
        stopDiscovery.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {                
                netAction.stopNeighborDiscovery();
            }
        });
        mnuActions.add(stopDiscovery);
        JMenuItem restartDiscovery = new JMenuItem("Start Neighbor Discovery");
        restartDiscovery.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {                
                netAction.restartNeighborDiscovery();
            }
        });
        mnuActions.add(restartDiscovery);
        
		mnuActions.addSeparator();

		JMenuItem mnuMemory = new JMenuItem("Log Memory Info");
		mnuMemory.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Runtime reports bytes. Integer division by 1048576 truncates to whole MB, e.g.
				// 268435456 bytes logs as 256 and 1572863 bytes logs as 1. Used memory is total
				// minus free.
				final Runtime rt = Runtime.getRuntime();
				log.info("total memory (MB): " + rt.totalMemory() / (1024 * 1024));
				log.info("free memory (MB): " + rt.freeMemory() / (1024 * 1024));
				log.info("used memory (MB): " + ((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)));
			}
		});
		mnuActions.add(mnuMemory);
		return mnuActions;
	}

	private JMenuItem getMnuOpen(final GuiComponentController guiCtrl) {
		JMenuItem mnuOpen = new JMenuItem("Open Floor Plan ...");
		mnuOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				KeyEvent.CTRL_MASK));
		mnuOpen.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Opens in currentPath and allows a single file only. The first wrapped filter is
				// preselected, and the second is offered as an alternative in the filter list.
				JFileChooser chooser = new JFileChooser(currentPath);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setMultiSelectionEnabled(false);
				chooser.setFileFilter(new FileFilterWrapper(new IPSFileFilter()));
				chooser
						.addChoosableFileFilter(new FileFilterWrapper(new CADMSFileFilter()));

				// Show it
				int returnVal = chooser.showOpenDialog(guiCtrl.getMainFrame());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File f = chooser.getSelectedFile();
					// The main frame loads the chosen model. currentPath moves to its folder only
					// on approval, so cancelling keeps the previous start directory.
					guiCtrl.getMainFrame().openModel(f);
					currentPath = f.getParentFile();
				}
			}

		});
		return mnuOpen;
	}

	private JMenuItem getMnuSaveLog(final GuiComponentController guiCtrl) {
		JMenuItem saveLog = new JMenuItem("Save Logging Output ...");

		saveLog.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(currentPath);
				// The filter also accepts directories so the user can still navigate folders while
				// it is active. The description shows the suffix, e.g. "log files *.log".
				chooser.addChoosableFileFilter(new FileFilter() {

					@Override
					public boolean accept(File f) {
						return f.getName().endsWith(LOG_FILE_ENDING)
								|| f.isDirectory();
					}

					@Override
					public String getDescription() {
						return "log files *" + LOG_FILE_ENDING;
					}
				});
				int returnVal = chooser.showSaveDialog(guiCtrl.getMainFrame());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					// The folder is remembered before getFinalName, so it is kept even if the user
					// then declines to overwrite.
					currentPath = file.getParentFile();
					file = getFinalName(file, LOG_FILE_ENDING);
					// getFinalName returns null when the user refuses to overwrite an existing
					// file. Nothing is written then.
					if (file != null) {
						try {
							FileWriter fw = new FileWriter(file);
							// Writes the whole current text of the GUI log area, so only what that
							// area still holds ends up in the file.
							fw.write(GuiAppender.getTextArea().getText());
							fw.close();
						} catch (IOException ex) {
							log.error("could not save logging output to file",
									ex);
						}
					}
				}

			}
		});

		return saveLog;
	}

	/**
	 * Makes sure the file ends with the given suffix. A name without it gets the suffix plus, if
	 * needed, a counter to avoid collisions, and the user is told the new name. A name that
	 * already has it is asked about overwriting if it exists. Returns null only when overwrite is
	 * declined.
	 */
	private File getFinalName(File f, String ending) {
		if (!f.getName().endsWith(ending)) {
			File newFile = new File(f.getParent(), f.getName() + ending);
			// Worked case: "trace" with ".log" tries trace.log, then trace1.log, trace2.log, and
			// so on until a free name is found. Appended names therefore never overwrite anything.
			for (int i = 1; newFile.exists();) {
				newFile = new File(f.getParent(), f.getName() + i++ + ending);
			}
			JOptionPane.showMessageDialog(guiCtrl.getMainFrame(),
					"Changed file name to save to:\nfrom " + f.getName()
							+ " to " + newFile.getName(),
					"Changed File Name", JOptionPane.INFORMATION_MESSAGE);
			f = newFile;
		} else if (f.exists()) {
			int returnVal = JOptionPane.showConfirmDialog(guiCtrl.getMainFrame(),
					"The file " + f.getName()
							+ " already exists.\nDo you want to overwrite it?",
					"Overwrite Existing File?",
					JOptionPane.YES_NO_OPTION);
			if (returnVal != JOptionPane.YES_OPTION) {
				f = null;
			}
		}
		return f;
	}

	private JMenuItem getMnuExportToFile(final GuiComponentController guiCtrl) {
		JMenuItem exportToFile = new JMenuItem("Export View to File ...");
		exportToFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				KeyEvent.CTRL_MASK));
		exportToFile
				.setToolTipText("Exports the full floorplan to file, even if the current view is zoomed.");
		exportToFile.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				LayeredView xmlPanel = guiCtrl.getView();
				// the file type registry of FreeHEP 2.4 fails on Java 9+, so the types are added here
				ExportDialog export = new ExportDialog("CADMS", false);
				// PNG is registered through the service provider of the first ImageIO writer for
				// "png". GIF is registered by name.
				export.addExportFileType(new ImageExportFileType(
						ImageIO.getImageWritersByFormatName("png").next().getOriginatingProvider()));
				export.addExportFileType(ImageExportFileType.getInstance("gif"));
				export.showExportDialog(guiCtrl.getMainFrame(),
						"Export view as ...", xmlPanel, "cadms-screenshot");
			}
		});
		return exportToFile;
	}

	private JCheckBoxMenuItem getMnuSwitchSpeechRecognizer(
			final GuiComponentController guiCtrl) {
		final JCheckBoxMenuItem switchSpeechRecognition = new JCheckBoxMenuItem(
				"Speech recognition");
		// Only the tick is restored from the preference. Recognition itself starts on the first
		// toggle to ticked, not at startup.
		switchSpeechRecognition.setSelected(Prefs.getBoolean(
            "speech_recognition", true));
		switchSpeechRecognition
				.setToolTipText("Starts/stops the speech recognition.");
		switchSpeechRecognition.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (switchSpeechRecognition.isSelected()) {
					if (speechRec == null) {
						speechRec = new SpeechRec(guiCtrl);
					}
					log.info("Speech recognition enabled");
					// Each enable starts a new daemon thread on the shared SpeechRec, so that
					// thread does not keep the JVM alive on exit.
					Thread rec = new Thread(speechRec,
							"Speech Recognition Thread");
					rec.setDaemon(true);

					rec.start();
					speechRec.startRecognize();
				} else {
					log.info("Speech recognition disabled");
					// Guards the case where the box is unticked before recognition was ever
					// enabled and no SpeechRec exists yet.
					if (speechRec != null) {
						speechRec.stopRecognize();
					}
				}
			}
		});
		return switchSpeechRecognition;
	}

	private JMenuItem getMnuPosFromFile(final GuiComponentController guiCtrl) {
		JMenuItem posFromFile = new JMenuItem("Read Positions from File ...");
		posFromFile
				.setToolTipText("Lets you choose a file whose position data is used"
						+ " as input in place of positions calculated from sensor input.");
		posFromFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Starts in the sample-input directory from the preferences rather than in
				// currentPath. currentPath is still updated on approval.
				File path = Prefs.getFile(
                    "sensor_sample_input_dir", "<user.home>");
				JFileChooser chooser = new JFileChooser(path);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setMultiSelectionEnabled(false);

				int returnVal = chooser.showOpenDialog(guiCtrl.getMainFrame());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File f = chooser.getSelectedFile();
					guiCtrl.getSensorProxy().startPositionFromFile(f);
					currentPath = f.getParentFile();
				}
			}

		});
		return posFromFile;
	}

    /**
     * Builds the "Read Sensor Samples from File" item for one sensor type. Every sensor submenu
     * uses it, with its own SensorType baked into the listener.
     */
    private JMenuItem getMnuSamplesFromFile(final GuiComponentController guiCtrl,
            final SensorType sensor) {
        JMenuItem samplesFromFile = new JMenuItem("Read Sensor Samples from File ...");
        samplesFromFile
                .setToolTipText("Lets you choose a file whose sample data is used"
                        + " as input in place of data from a connected sensor.");
        samplesFromFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                File path = Prefs.getFile(
                    "sensor_sample_input_dir", "<user.home>");
                JFileChooser chooser = new JFileChooser(path);
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setMultiSelectionEnabled(false);
                CombinedFileFilter filter = new CombinedFileFilter(
                    "Sensor samples files");
                // The per-type legacy filter is added only for types that support the old file
                // format. The multi-sensor filter is always present, and both are combined under
                // one chooser entry.
                if (sensor.isOldFileFormatSupported())
                    filter.addFilter(SampleFileFilter.getInstance(sensor));
                filter.addFilter(new MultiSensorSampleFileFilter());
                chooser.setFileFilter(new FileFilterWrapper(filter));

                int returnVal = chooser.showOpenDialog(guiCtrl.getMainFrame());
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File f = chooser.getSelectedFile();
                    // The file and its sensor type go to the sensor proxy, which replays the
                    // samples in place of a connected device.
                    guiCtrl.getSensorProxy().startDataSamplesFile(f, sensor);
                    currentPath = f.getParentFile();
                }
            }

        });
        return samplesFromFile;
    }

	private JMenuItem getMnuStartDrm4000(final GuiComponentController guiCtrl) {
		JMenuItem startDrm4000 = new JMenuItem("Start DRM4000 sensor ...");
		startDrm4000.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// getSerialPort returns null when no port exists or the user cancels, and that
				// null is passed through unchanged.
				String iface = getSerialPort();
				guiCtrl.getSensorProxy().startDRM400(iface);
			}
		});
		return startDrm4000;
	}


	/**
	 * Serial-sensor submenu: replay from file, start and stop, sample logging, and a timer-tick
	 * write to the device.
	 */
	private JMenu getMenMicroStrain(final GuiComponentController guiCtrl) {
        JMenu menMS = new JMenu("MicroStrain");
        menMS.add(getMnuSamplesFromFile(guiCtrl, SensorType.MICROSTRAIN));
        // Each sensor submenu builds its own checkbox and TimeLogAction, so logging and time
        // stamps are independent per sensor type.
        final JCheckBoxMenuItem logToFile = getMnuWriteSamplesToFile(guiCtrl);
        final TimeLogAction timeLog = new TimeLogAction(guiCtrl.getMainFrame());
        final JMenuItem startSensor = new JMenuItem(
            "Start Sensor ...");
        // The stop item is created first so the start listener can enable it. It starts disabled
        // and re-enables the start item when the last sensor stops.
        final JMenuItem stopSensor = getMnuStopSensor("Stop Sensor",
            startSensor, timeLog, SensorType.MICROSTRAIN);
        startSensor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The checkbox is read at start time, so changing it later has no effect until the
                // next start. The toggles and position reset happen only when startSensor reports
                // success.
                if (guiCtrl.getSensorProxy().startSensor(
                    logToFile.isSelected(), getSerialPort(),
                        SensorType.MICROSTRAIN)) {
                    startSensor.setEnabled(false);
                    stopSensor.setEnabled(true);
                    guiCtrl.getGuiCtrl().resetCurrentPosition(null);
                    // User time-stamp logging on the current view starts only when the preference
                    // is set.
                    if (Prefs.getBoolean(
                        "log_timestamps_from_user", false)) {
                        timeLog.start(guiCtrl.getView());
                    }
                }
            }
        });
        menMS.add(startSensor);
        menMS.add(stopSensor);

		menMS.addSeparator();
		menMS.add(logToFile);
		
		menMS.addSeparator();

		JMenuItem setTimerTick = new JMenuItem("Set Timer Ticks: 10ms");
		setTimerTick.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// The default button is Cancel, so pressing Enter does not write to the device by
				// accident.
				int answer = JOptionPane.showOptionDialog(guiCtrl.getMainFrame(),
						"Changing timer tick setting executes write\n" +
						"operation on the EEPROM. This should only\n" +
						"be done after a corresponding error message\n" +
						"appeared when the sensor has been started.\n\n" +
						"Do you really want to write new values to the EEPROM?",
						"Set Timer Tick to 10ms", 
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, 
						null, JOptionPane.CANCEL_OPTION);
				
				if (answer == JOptionPane.OK_OPTION) {
					String iface = getSerialPort();
					// No port or a cancelled choice ends the action silently. A failed write shows
					// no dialog here either.
					if (iface != null) {
						boolean successful = guiCtrl.getSensorProxy().setTimerTickTo10ms(iface);
						if (successful) {
							JOptionPane.showMessageDialog(guiCtrl.getMainFrame(),
								"Timer tick has been successfully set to 10ms",
								"Timer Tick Successfully Set",
								JOptionPane.INFORMATION_MESSAGE);
						}
					}
				}
			}
			
		});
		menMS.add(setTimerTick);
		
		return menMS;
	}

	/**
	 * Network-aware serial-sensor submenu. After a successful start it can forward the new
	 * sensor's raw data through the shared network action group.
	 */
	private JMenu getMenXsens(final GuiComponentController guiCtrl,
	        final NetworkActionGroup netAction) {
        JMenu menXsens = new JMenu("Xsens");
        menXsens.add(getMnuSamplesFromFile(guiCtrl, SensorType.XSENS));
        final JCheckBoxMenuItem logToFile = getMnuWriteSamplesToFile(guiCtrl);
        final TimeLogAction timeLog = new TimeLogAction(guiCtrl.getMainFrame());
        final JMenuItem startSensor = new JMenuItem(
            "Start Sensor ...");
        final String stopText = "Stop Sensor";
        final JMenuItem stopSensor = getMnuStopSensor(stopText, startSensor, 
                timeLog, SensorType.XSENS);
        startSensor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Snapshot of sensor ids before starting. The difference afterwards identifies
                // which sensor this start created.
                List<SensorId> idsBeforeStarting = CompCtrl.getSensorManager().getSensorIds();
                boolean successfullyStarted = guiCtrl.getSensorProxy().startSensor(
                    logToFile.isSelected(), getSerialPort(), SensorType.XSENS);
                if (successfullyStarted && Prefs.getBoolean(
                    "network_send_raw_data", false)) {
                    List<SensorId> newIds = CompCtrl.getSensorManager().getSensorIds();
                    // Removing the earlier ids leaves only the new ones, e.g. [a] before and [a,
                    // b] after gives [b]. Only the first new id is forwarded.
                    newIds.removeAll(idsBeforeStarting);
                    if (!newIds.isEmpty())
                        sendDataOverNetwork(netAction, newIds.get(0));
                }
                if (successfullyStarted && Prefs.getBoolean(
                    "log_timestamps_from_user", false)) {
                    timeLog.start(guiCtrl.getView());
                }
                if (successfullyStarted) {
                    startSensor.setEnabled(false);
                    stopSensor.setEnabled(true);
                    guiCtrl.getGuiCtrl().resetCurrentPosition(null);
                }
            }
        });
        menXsens.add(startSensor);
        menXsens.add(stopSensor);

        menXsens.addSeparator();
        menXsens.add(logToFile);

        return menXsens;
    }
	
	/**
	 * Forwards one sensor's data provider to the network through a DataToNetworkCopier. If the
	 * network has not been started yet, an error dialog is shown and nothing is sent.
	 */
	private void sendDataOverNetwork(final NetworkActionGroup netAction, SensorId newId) {
        NetworkManager netManager = netAction.getNetworkManager();
        if (netManager != null) {
            SensorDataProvider dataProvider = CompCtrl.getSensorManager().getProvider(newId);
            (new DataToNetworkCopier(dataProvider, netManager)).start(true);
        } else {
            JOptionPane.showMessageDialog(guiCtrl.getMainFrame(),
                "Configuration says raw data should be sent over the network\n" +
                "but network has not yet been started.\n\n" +
                "Do not transmit sensor data over the network.",
                "No Sensor Data Over Network", JOptionPane.ERROR_MESSAGE);
        }
    }

	/**
	 * Bluetooth GPS submenu. Unlike the serial submenus, a successful start neither resets the
	 * current position nor starts time logging.
	 */
	private JMenu getMenBTGPS(final GuiComponentController guiCtrl) {
		final TimeLogAction timeLog = new TimeLogAction(guiCtrl.getMainFrame());
		final JCheckBoxMenuItem logToFile = getMnuWriteSamplesToFile(guiCtrl);
		JMenuItem mnuGPSFromFile = getMnuSamplesFromFile(guiCtrl, SensorType.GT750GPS);
		JMenu menGPS = new JMenu("Bluetooth GPS");
		final JMenuItem startGPS = new JMenuItem("Start BT GPS sensor ...");
		String stopText = "Stop Sensor";
		final JMenuItem stopGPS = getMnuStopSensor(stopText, startGPS, timeLog, SensorType.GT750GPS);
		startGPS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A null name means no device was found or the user cancelled. The &&
				// short-circuit then skips startSensor entirely.
				String friendlyName = getBTDevice(SensorType.GT750GPS);
				if (friendlyName != null && guiCtrl.getSensorProxy().startSensor(
						logToFile.isSelected(), friendlyName, SensorType.GT750GPS)) {
					startGPS.setEnabled(false);
					stopGPS.setEnabled(true);
				}
			}
		});
		menGPS.add(mnuGPSFromFile);
		menGPS.add(startGPS);
		menGPS.add(stopGPS);
		menGPS.add(logToFile);
		return menGPS;
	}
	
	/**
	 * Bluetooth IMU submenu with the same layout and start logic as the Bluetooth GPS one, for a
	 * different SensorType.
	 */
	private JMenu getMenMemSense(final GuiComponentController guiCtrl) {
	    final TimeLogAction timeLog = new TimeLogAction(guiCtrl.getMainFrame());
        final JCheckBoxMenuItem logToFile = getMnuWriteSamplesToFile(guiCtrl);
        JMenuItem mnuGPSFromFile = getMnuSamplesFromFile(guiCtrl, SensorType.MEMSENSE);
        JMenu menGPS = new JMenu("MemSense IMU");
        final JMenuItem startMemSense = new JMenuItem("Start BT wirelessIMU ...");
        String stopText = "Stop Sensor";
        final JMenuItem stopMemSense = getMnuStopSensor(stopText, startMemSense, 
                timeLog, SensorType.MEMSENSE);
        startMemSense.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String friendlyName = getBTDevice(SensorType.MEMSENSE);
                if (friendlyName != null && guiCtrl.getSensorProxy().startSensor(
                        logToFile.isSelected(), friendlyName, SensorType.MEMSENSE)) {
                    startMemSense.setEnabled(false);
                    stopMemSense.setEnabled(true);
                }
            }
        });
        menGPS.add(mnuGPSFromFile);
        menGPS.add(startMemSense);
        menGPS.add(stopMemSense);
        menGPS.add(logToFile);
        return menGPS;
    }

	/**
	 * Builds a stop item bound to one sensor type and to the start item and time logger of its
	 * submenu. It begins disabled until that submenu's start succeeds.
	 */
	private JMenuItem getMnuStopSensor(final String itemText, final JMenuItem startSensor,
	        final TimeLogAction timeLog, final SensorType sensorType) {
		final JMenuItem stopSensor = new JMenuItem(itemText);
		stopSensor.setEnabled(false);
		stopSensor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SensorManager sensorManager = CompCtrl.getSensorManager();
				List<SensorId> sensorIds = sensorManager.getSensorIds(sensorType);
				SensorId selectedId = null;
				// With several running sensors of this type the user picks one. Cancelling yields
				// null and stops nothing. With exactly one it is chosen directly, and with none
				// nothing happens.
				if (sensorIds.size() > 1) {
					selectedId = (SensorId) JOptionPane.showInputDialog(guiCtrl.getMainFrame(), 
						"Select the sensor you want to stop:",
						"Stop Sensor", JOptionPane.QUESTION_MESSAGE, null, 
						sensorIds.toArray(), null);
		        } else if (sensorIds.size() == 1) {
		            selectedId = sensorIds.get(0);
		        }
		        
			    if (selectedId != null) {
		            sensorManager.stopSensor(selectedId);
		        
			        // The check covers sensors of every type, not only this one. The time logger
			        // shuts down and the start item re-enables only once no sensor at all is
			        // running.
			        if (sensorManager.getSensorIds().isEmpty()) {
	    	            timeLog.shutdown();
						startSensor.setEnabled(true);
						stopSensor.setEnabled(false);
					}
			    }
			}
		});
		return stopSensor;
	}
	
	private JCheckBoxMenuItem getMnuWriteSamplesToFile(final GuiComponentController guiCtrl) {
		final JCheckBoxMenuItem logToFile = new JCheckBoxMenuItem("Write Samples to File");
		// The tick is set from the preference before the listener is attached, so building the
		// menu does not show the restart notice.
		logToFile.setSelected(Prefs.getBoolean(
            "log_samples_to_file", false));
		logToFile.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				String text;
				if (logToFile.isSelected()) {
					// The notice only reports the new state. The value is read when a sensor
					// starts, which is why a restart is needed.
					text = "Writting sensor data to file is now ENABLED.\n\n";
				} else {
					text = "Writting sensor data to file is now DISABLED.\n\n";
				}
				text += "You have to restart the sensor \n";
				text += "to apply this new configuration.";
				JOptionPane.showMessageDialog(guiCtrl.getMainFrame(),
						text,
						"Write Samples to File",
						JOptionPane.INFORMATION_MESSAGE);
			}
			
		});
		return logToFile;
	}
	
	/**
	 * Android data can only be replayed from a file, so this submenu has no start or stop items.
	 */
	private JMenu getMenAndroid(final GuiComponentController guiCtrl) { 
		JMenuItem mnuAndroidFromFile = getMnuSamplesFromFile(guiCtrl, SensorType.ANDROID);
		JMenu menAndroid = new JMenu("Android");
		menAndroid.add(mnuAndroidFromFile);
		return menAndroid;
	}

	private JMenu createViewMnu() {
		// Both submenus begin empty and disabled. The renew methods replace them once layers or
		// floors are known.
		mnuLayers = new JMenu("Displayed Layers ...");
		mnuLayers.setEnabled(false);
		mnuView.add(mnuLayers);

		mnuFloors = new JMenu("Available Floors ...");
		mnuFloors.setEnabled(false);
		mnuView.add(mnuFloors);

		final JCheckBoxMenuItem showAllFloorPositions = new JCheckBoxMenuItem(
				"Show All Positions", Prefs.getBoolean(
                "show_all_positions", true));
		showAllFloorPositions
				.setToolTipText("Shows all the positions regardless of their "
						+ "z-component and the floor to which they belong");
		// The listener is attached before the tick is synced from the controller. If the
		// preference and the controller disagree, setSelected fires it and writes the same value
		// back.
		showAllFloorPositions.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				guiCtrl.getGuiCtrl().setShowAllPositions(
						e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		showAllFloorPositions.setSelected(guiCtrl.getGuiCtrl().showAllPositions());
		mnuView.add(showAllFloorPositions);
		
		mnuView.addSeparator();
		
		JMenuItem zoomIn = new JMenuItem("Zoom In");
		JMenuItem zoomOut = new JMenuItem("Zoom Out");
		zoomIn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				LayeredView tmpView = guiCtrl.getView();
				if (tmpView != null) {
					// Zoom in divides the scale by 0.75 and zoom out multiplies by it, so the two
					// cancel, e.g. 1.0 becomes 1.333 and then 1.0 again. Both do nothing while no
					// view exists.
					tmpView.setScale(tmpView.getScale() / 0.75);
				}
			}
			
		});
		zoomIn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
				KeyEvent.SHIFT_DOWN_MASK));
		mnuView.add(zoomIn);
		zoomOut.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				LayeredView tmpView = guiCtrl.getView();
				if (tmpView != null) {
					tmpView.setScale(tmpView.getScale() * 0.75);
				}
			}
			
		});
		zoomOut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				KeyEvent.SHIFT_DOWN_MASK));
		mnuView.add(zoomOut);
		
		JCheckBoxMenuItem centerToPosition = new JCheckBoxMenuItem();
		// The centering thread supplies an action bound to this checkbox. Its name is overwritten
		// to give the item its label before the action is installed.
		Action act = guiCtrl.getCenteringThread().getAction(centerToPosition);
		act.putValue(Action.NAME, "Center To Position");
		centerToPosition.setAction(act);
		// The tick is set from the preference after the action is installed.
		centerToPosition.setSelected(Prefs.getBoolean(
                "center_to_position", true));
		mnuView.add(centerToPosition);

		mnuView.addSeparator();

		showNavItem = new JCheckBoxMenuItem("Show Navigation", Prefs.getBoolean(
            "show_navigation_window", true));

		// Shows or hides the navigation frame through the current view whenever the tick changes,
		// including programmatic changes from updateNavItem.
		showNavItem.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				guiCtrl.getView().showNavigationFrame(
						e.getStateChange() == ItemEvent.SELECTED);
			}

		});

		mnuView.add(showNavItem);
		
		// From here to the end of the method, the local name log refers to this checkbox, not to
		// the class's Logger field.
		JCheckBoxMenuItem log = new JCheckBoxMenuItem("Show log",
				guiCtrl.getMainFrame().getShowLogFrame());
		log.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				guiCtrl.getMainFrame().setShowLogFrame(
						e.getStateChange() == ItemEvent.SELECTED);
			}
			
		});
		mnuView.add(log);
		return mnuView;

	}

	/**
	 * Unticking fires showNavItem's item listener when the box was ticked, so the view also
	 * receives showNavigationFrame(false). The navFrame argument is not used.
	 */
	protected void updateNavItem(NavigationFrame navFrame) {
		showNavItem.setSelected(false);
	}

	/**
	 * Rebuilds the layers submenu with one checkbox per given layer, ticked from the gui
	 * controller's visibility map, and swaps it into the View menu in place of the current one.
	 */
	public void renewDisplayedLayersMnu(
			Collection<LayerId> displayedLayers) {
		JMenu tmpMnu = new JMenu("Displayed Layers ...");
		Map<LayerId, Boolean> visibilityMap = guiCtrl.getGuiCtrl().getVisibilityMap();

		for (final LayerId layerId : displayedLayers) {
			JCheckBoxMenuItem tmpMnuItem = new JCheckBoxMenuItem(layerId.getName());
			tmpMnuItem.setSelected(visibilityMap.get(layerId));
			tmpMnuItem.setToolTipText(layerId.toString());
			tmpMnuItem.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// A visibility change also refreshes the navigation frame so it matches the
					// main view.
					guiCtrl.getGuiCtrl().setVisibility(layerId,
							e.getStateChange() == ItemEvent.SELECTED);
					guiCtrl.getView().updateNavigationFrame();
				}
			});
			tmpMnu.add(tmpMnuItem);
		}

		// The new submenu takes the old one's position. The field is then repointed so the next
		// rebuild finds it, and it is enabled only for a non-empty layer collection.
		replace(mnuView, mnuLayers, tmpMnu);
		mnuLayers = tmpMnu;
		mnuLayers.setEnabled(displayedLayers.size() > 0);
	}

	/**
	 * Rebuilds the floors submenu as radio items in one ButtonGroup, ticking the floor the gui
	 * controller reports as selected, and swaps it in the same way as the layers submenu.
	 */
	public void renewAvailableFloorsMnu() {
		JMenu tmpMnu = new JMenu("Available Floors ...");
		String selectedFloor = guiCtrl.getGuiCtrl().getSelectedVirtualFloorId();

		ButtonGroup group = new ButtonGroup();

		TreeMap<Double, String> floorMap = CompCtrl.getFloorplanCtrl().getLevelToVirtualFloorIdMap();
		// A TreeMap iterates by ascending level key, so floors are listed bottom to top, e.g.
		// levels -3.0, 0.0 and 3.5 appear in that order.
		for (final String level : floorMap.values()) {

			JRadioButtonMenuItem tmpMnuItem = new JRadioButtonMenuItem(level);
			tmpMnu.setActionCommand(level);
			tmpMnuItem.setSelected(level.equals(selectedFloor));
			tmpMnuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					guiCtrl.getGuiCtrl().setSelectedVirtualFloorId(level);
				}
			});
			group.add(tmpMnuItem);
			tmpMnu.add(tmpMnuItem);
		}

		replace(mnuView, mnuFloors, tmpMnu);
		mnuFloors = tmpMnu;
		mnuFloors.setEnabled(floorMap.size() > 0);
	}

	/**
	 * Finds oldItem by identity, removes it and inserts newItem at the same index. Returns false
	 * and leaves the menu unchanged when oldItem is not there.
	 */
	private boolean replace(JMenu menu, JMenuItem oldItem, JMenuItem newItem) {
		int index = -1;
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (menu.getItem(i) == oldItem) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			menu.remove(index);
			menu.insert(newItem, index);
		}

		return index >= 0;
	}

	/**
	 * Switches the look and feel and repaints the main frame's component tree. Any exception is
	 * logged as a warning and yields false, leaving the previous look and feel active.
	 */
	private boolean changeLookAndFeel(GuiComponentController guiCtrl,
			String classname) {
		boolean success;
		try {
			UIManager.setLookAndFeel(classname);
			SwingUtilities.updateComponentTreeUI(guiCtrl.getMainFrame());
			success = true;
		} catch (Exception ex) {
			log.warn("could not change look and feel, but it's ok", ex);
			success = false;
		}
		return success;
	}

	/**
	 * Probes the system class loader without initialising the class. Only a missing class gives
	 * false. Other linkage errors are not caught.
	 */
	private boolean isLibraryAvailable(String classOfLibrary) {
		boolean libAvail = false;
		try {
			ClassLoader cl = ClassLoader.getSystemClassLoader();
			Class.forName(classOfLibrary, false, cl);
			libAvail = true;
		} catch (ClassNotFoundException e) {
		}
		return libAvail;
	}
	
	/**
	 * Lets the user choose a serial port. With none it shows an error and returns null. With
	 * exactly one it announces that port and returns it without asking. With more it offers a
	 * choice, and cancelling returns null.
	 */
	private String getSerialPort() {
		String ifaceName = null;
		List<String> ifaces = SerialSensorIO.getSerialPorts();
		String[] options = new String[ifaces.size()];
		for (int i = 0; i < options.length; i++) {
			options[i] = ifaces.get(i);
		}
		switch (options.length) {
		case 0:
			JOptionPane.showMessageDialog(guiCtrl.getMainFrame(), 			
					"There is no serial interface present.\n" +
					"Sensor data gathering cannot be started.",
					"Serial Interface Not Available",
					JOptionPane.ERROR_MESSAGE);
			break;
		case 1:
			ifaceName = options[0];
			JOptionPane.showMessageDialog(guiCtrl.getMainFrame(),
					"Only one interface present: " + ifaceName + "\n" +
					"Use it for gathering sensor data", 
					"Start Sensor Data Gathering",
					JOptionPane.INFORMATION_MESSAGE);
			
			break;
		default:
			ifaceName = (String) 
			JOptionPane.showInputDialog(guiCtrl.getMainFrame(), 
				"Select the serial interface \nwhich should be used:\n",
				"Serial Interface Selection", 
				JOptionPane.QUESTION_MESSAGE, null, 
				options, null);
			break;
		}
		return ifaceName;
	}
	
	/**
	 * Lets the user choose a Bluetooth device by name. A Bluetooth error or an interrupted search
	 * is logged and leaves the list empty, which leads to the no-device error and null. Unlike the
	 * serial case, even a single device is offered as a choice, so cancelling returns null.
	 */
	private String getBTDevice(SensorType sensorType) {
		ArrayList<String> btDevices = new ArrayList<String>();
		String iface = null;
		try {
			btDevices = BTSensorIO.getDevices();
		} catch (BluetoothStateException btse) {
			log.error("Bluetooth Device not ready", btse);
		} catch (InterruptedException ire) {
			log.error("Bluetooth Device gathering interrupted", ire);
		}
		
		String[] options = new String[btDevices.size()];
		for (int i = 0; i < options.length; i++) {
			options[i] = btDevices.get(i);
		}
		switch (options.length) {
		case 0:
			JOptionPane.showMessageDialog(guiCtrl.getMainFrame(), 			
					"There are no Bluetooth devices present.\n" +
					"Sensor data gathering cannot be started.",
					"No Bluetooth Device Available",
					JOptionPane.ERROR_MESSAGE);
			break;
		default:
			iface = (String) 
			JOptionPane.showInputDialog(guiCtrl.getMainFrame(), 
				"Select the " + sensorType + " device \nto be used:\n",
				sensorType + " Selection", 
				JOptionPane.QUESTION_MESSAGE, null, 
				options, null);
			break;
		}
		return iface;
	}
}
