/*
 * Shared holder for the main GUI pieces: the main frame, layered view, menu bar, centering thread,
 * sensor proxy and GUI controller. It only stores references set by callers; every field is null
 * until its setter runs, and nothing here creates or links the components.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.controller.GuiCtrl;

public class GuiComponentController {

	private MainFrame mainFrm;
        private LayeredView view;
        private MenuBar menuBar;
        private SmoothCenteringThread centeringThread;
		private SensorPackageProxy sensorProxy;
	/**
	 * Reference to controller handling high level GUI. View should delegate all user triggered tasks to this object.
	 */
	private GuiCtrl guiCtrl;

		public LayeredView getView() {
				return view;
		}

		public void setView(LayeredView view) {
				this.view = view;
		}

		public MenuBar getMenubar() {
				return menuBar;
		}

		/**
		 * The menu bar and main frame setters are protected, so only this package or subclasses
		 * can replace them, while the other setters are public.
		 */
		protected void setMenubar(MenuBar menuBar) {
				this.menuBar = menuBar;
		}

		public MainFrame getMainFrame() {
				return mainFrm;
		}

		protected void setMainFrame(MainFrame mainFrm) {
				this.mainFrm = mainFrm;
		}

		public SmoothCenteringThread getCenteringThread() {
				return centeringThread;
		}

		public void setCenteringThread(SmoothCenteringThread centeringThread) {
				this.centeringThread = centeringThread;
		}

		public GuiCtrl getGuiCtrl() {
				return guiCtrl;
		}

		public void setGuiCtrl(GuiCtrl guiCtrl) {
				this.guiCtrl = guiCtrl;
		}

	    public SensorPackageProxy getSensorProxy() {
			return sensorProxy;
		}

		public void setSensorProxy(SensorPackageProxy sensorProxy) {
			this.sensorProxy = sensorProxy;
		}
}
