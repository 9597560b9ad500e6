package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.utils.Vector3D;

/**
 * Represents events that happened in the data processing pipeline and need to be
 * bubbled up to object who should know how to deal with them.
 * 
 * This technique is for now commonly referred to as "Event Bubbling". 
 */
abstract class PipelineEvent {
	/**
	 * The changer that caused the event, handed on unchanged to each listener.
	 */
	private TransformationChanger src;
	
	
	protected PipelineEvent(TransformationChanger src) {
		this.src = src;
	}
	
	
	public TransformationChanger getSource() {
		return src;
	}
	
	
	/**
	 * Each subclass calls its matching listener method, so a listener never has to test the event
	 * type.
	 */
	public abstract void informProducer(TransformationChangeListener pipeElement);
	
	
	public static class TranslationChangedEvent extends PipelineEvent {
		private Vector3D oldTranslation;
		private Vector3D newTranslation;
		
		
		/**
		 * Both old and new translations are passed on as given.
		 */
		public TranslationChangedEvent(TransformationChanger src, Vector3D oldTranslation, Vector3D newTranslation) {
			super(src);
			this.oldTranslation = oldTranslation;
			this.newTranslation = newTranslation;
		}
		
		
		@Override
		public void informProducer(TransformationChangeListener pipeElement) {
			pipeElement.translationChanged(getSource(), oldTranslation, newTranslation);
		}
	}

	
	/**
	 * Carries the old and new heading angles unchanged to the listener.
	 */
	public static class HeadingChangedEvent extends PipelineEvent {
		private double oldAngle;
		private double newAngle;
		
		
		public HeadingChangedEvent(TransformationChanger src, double oldAngle, double newAngle) {
			super(src);
			this.oldAngle = oldAngle;
			this.newAngle = newAngle;
		}
		
		
		@Override
		public void informProducer(TransformationChangeListener pipeElement) {
			pipeElement.headingChanged(getSource(), oldAngle, newAngle);
		}
		
	}

}
