/*
 * Starts the touch input side: main loads configuration through InitManager, then the constructor
 * builds a ButtonPad and hands it to an InputHandlerProxyUDP.
 */
package at.ixdavan.bauinf.gui.touch;

import at.ixdavan.bauinf.io.InitManager;

import org.apache.log4j.Logger;

/**
 * The Smart Devices communication manager
 * 
 */
public class TouchDevice {

  private static final Logger log = Logger.getLogger(TouchDevice.class);

  ButtonPad pad;

  public TouchDevice() throws Exception {
    log.info("create ButtonPad");
    pad = new ButtonPad();
    log.info("setup input handler proxy");
    // The proxy is not stored; only the pad field keeps a reference here.
    new InputHandlerProxyUDP(pad);
    log.info("input handler proxy setup completed");
  }

  public static void main(String[] args) throws Exception {
    InitManager initMgr = new InitManager();
    initMgr.initConfig();

    new TouchDevice();
  }
}
