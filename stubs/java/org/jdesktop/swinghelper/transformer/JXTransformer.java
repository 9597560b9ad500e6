/*
 * Stand-in for org.jdesktop.swinghelper.transformer.JXTransformer (SwingHelper), not the real
 * library, which no package registry serves. Written for CADMS' ButtonPad: only the members it calls.
 * A container that shows one component rotated: painting, layout and mouse input of the
 * component go through the rotation set by rotate(double).
 */
package org.jdesktop.swinghelper.transformer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class JXTransformer extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JComponent view;
	/** holds the view; never hit by mouse look-ups, so this container receives the events */
	private final JPanel holder = new JPanel(new BorderLayout()) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean contains(int x, int y) {
			return false;
		}
	};
	private final AffineTransform rotation = new AffineTransform();
	private Component pressed;
	private Component hovered;

	public JXTransformer(JComponent view) {
		super(null);
		this.view = view;
		holder.setOpaque(false);
		holder.add(view);
		add(holder);
		MouseAdapter forward = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				pressed = targetAt(e);
				forward(e, pressed);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				forward(e, pressed != null ? pressed : targetAt(e));
				pressed = null;
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				forward(e, targetAt(e));
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				hover(e, targetAt(e));
				forward(e, hovered);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				forward(e, pressed);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				hover(e, null);
			}
		};
		addMouseListener(forward);
		addMouseMotionListener(forward);
		synchronized (JXTransformer.class) {
			if (!(RepaintManager.currentManager(this) instanceof TransformingRepaintManager)) {
				RepaintManager.setCurrentManager(new TransformingRepaintManager());
			}
		}
	}

	/** Turns the view by theta radians (added to earlier turns) around its centre. */
	public void rotate(double theta) {
		rotation.rotate(theta);
		revalidate();
		repaint();
	}

	/** the size the view gets inside this container */
	private Dimension viewSize() {
		if (Math.abs(rotation.getScaleX()) < 1e-9) { // a quarter turn: width and height swap
			return new Dimension(getHeight(), getWidth());
		}
		if (Math.abs(rotation.getShearY()) < 1e-9) {
			return getSize();
		}
		return view.getPreferredSize();
	}

	/** maps view coordinates to coordinates of this container */
	private AffineTransform viewToThis() {
		Dimension s = holder.getSize();
		AffineTransform t = AffineTransform.getTranslateInstance(getWidth() / 2.0, getHeight() / 2.0);
		t.concatenate(rotation);
		t.translate(-s.width / 2.0, -s.height / 2.0);
		return t;
	}

	@Override
	public void doLayout() {
		holder.setBounds(0, 0, viewSize().width, viewSize().height);
		holder.validate();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		Dimension p = view.getPreferredSize();
		Shape turned = rotation.createTransformedShape(new Rectangle2D.Double(0, 0, p.width, p.height));
		Rectangle2D b = turned.getBounds2D();
		return new Dimension((int) Math.ceil(b.getWidth()), (int) Math.ceil(b.getHeight()));
	}

	@Override
	protected void paintChildren(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.transform(viewToThis());
			super.paintChildren(g2);
		} finally {
			g2.dispose();
		}
	}

	/** the deepest component of the view under the event's point, or null */
	private Component targetAt(MouseEvent e) {
		Point p = toView(e.getPoint());
		return p == null || !view.contains(p) ? null : SwingUtilities.getDeepestComponentAt(view, p.x, p.y);
	}

	private Point toView(Point p) {
		try {
			Point2D v = viewToThis().inverseTransform(p, null);
			return new Point((int) Math.floor(v.getX()), (int) Math.floor(v.getY()));
		} catch (NoninvertibleTransformException ex) {
			return null;
		}
	}

	private void hover(MouseEvent e, Component target) {
		if (target != hovered) {
			if (hovered != null) {
				forward(e, hovered, MouseEvent.MOUSE_EXITED);
			}
			hovered = target;
			if (hovered != null) {
				forward(e, hovered, MouseEvent.MOUSE_ENTERED);
			}
		}
	}

	private void forward(MouseEvent e, Component target) {
		if (target != null) {
			forward(e, target, e.getID());
		}
	}

	private void forward(MouseEvent e, Component target, int id) {
		Point p = toView(e.getPoint());
		if (p != null) {
			p = SwingUtilities.convertPoint(view, p, target);
			target.dispatchEvent(new MouseEvent(target, id, e.getWhen(), e.getModifiersEx(), p.x, p.y,
					e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getButton()));
		}
	}

	/** Repaints the whole transformer when a component inside it asks for a repaint. */
	private static class TransformingRepaintManager extends RepaintManager {
		@Override
		public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
			for (Component p = c; p != null; p = p.getParent()) {
				if (p instanceof JXTransformer && p != c) {
					JXTransformer t = (JXTransformer) p;
					super.addDirtyRegion(t, 0, 0, t.getWidth(), t.getHeight());
					return;
				}
			}
			super.addDirtyRegion(c, x, y, w, h);
		}
	}
}
