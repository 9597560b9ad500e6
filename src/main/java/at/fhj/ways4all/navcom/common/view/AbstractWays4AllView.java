package at.fhj.ways4all.navcom.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.view.View;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.common.IConstants;

/**
 * Abstract ways4all view.
 */
public abstract class AbstractWays4AllView extends View implements IConstants , TextToSpeech.OnInitListener {
    /**
     * TAG
     */
    private static final String TAG = "AbstractWays4AllView";
    /**
     * Debug
     */
    private static final boolean D = true;
    /**
     * Ways4All logo.
     */
    private Bitmap bmpLogo = null;
    /**
     * Fachhochschule ITM logo.
     */
    private Bitmap bmpLogoITM = null;
    /**
     * Fachhochschule Energie- und Umweltmanagement logo.
     */
    private Bitmap bmpLogoEVU = null;
    /**
     * IxdaVan logo.
     */
    private Bitmap bmpLogoIxdaVan = null;
    /**
     * Is enabled hidden interface information.
     */
    private boolean hiddenInterface = false;
    /**
     * Text paint.
     */
    private Paint paintText = null;
    /**
     * Area paint.
     */
    private Paint paintArea = null;
    
    private Context context;
	// text to speech
	public TextToSpeech tts;
   

    /**
     * Class constructor.
     * @param c                    reference for main context
     */
    public AbstractWays4AllView(Context c) {
        // Clickable so the view takes part in click and touch handling. White is the default
        // background until setBackGround changes it.
        super(c);
        setClickable(true);
        setBackgroundColor(Color.WHITE);
        this.context = c;
		// Field initializers have already run, so tts is always null here. The cast requires the
		// application context to be a NavcomApplication.
		if(tts == null){
			tts = new TextToSpeech(c, this);
		}
		
    }
    
    /* (non-Javadoc)
	 * @see android.speech.tts.TextToSpeech.OnInitListener#onInit(int)
	 */
	@Override
	public void onInit(int arg0) {
		// Runs when the engine reports its init status. The logos are decoded only here, so until
		// then onDraw skips them through its null checks.
		tts.setLanguage(((NavcomApplication) context.getApplicationContext())
				.getLocale());
		tts.setPitch(0.8f);
		tts.setSpeechRate(2);
        bmpLogo = BitmapFactory.decodeResource(getResources(), R.drawable.ways4all_logo);
        bmpLogoITM = BitmapFactory.decodeResource(getResources(), R.drawable.fh_logo_itm);
        bmpLogoEVU = BitmapFactory.decodeResource(getResources(), R.drawable.fh_logo_evu);
        bmpLogoIxdaVan = BitmapFactory.decodeResource(getResources(), R.drawable.ixdavan_logo);
		// Refresh the hidden-interface flag so the next draw uses the current setting.
		update();
	}

    /**
     * Update current setting
     */
    public void update() {
        // The flag lives on the application object, so all views read one shared setting.
        NavcomApplication navcom = (NavcomApplication) context.getApplicationContext();
        hiddenInterface = navcom.isHiddenInterface();
    }

    /**
     * Call on visibility changed.
     * @param changedView       changed view
     * @param visibility        visibility
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Refresh before the superclass handles the change, so a view that becomes visible draws
        // with the current setting.
        update();
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view leaves with its screen, so its speech engine is released here.
        tts.shutdown();
        super.onDetachedFromWindow();
    }

    /**
     * Set background
     * @param backgroundColor
     */
    public void setBackGround(int backgroundColor) {
        setBackgroundColor(backgroundColor);
    }

    /**
     * View draw call.
     * @param canvas                canvas for drawing
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only when the hidden interface is enabled; otherwise just the background shows.
        if (isHiddenInterface()) {
            getPaintArea().setColor(Color.parseColor("#DA681B"));
            canvas.drawColor(Color.parseColor("#DA681B"));
            if (bmpLogo != null) {
                // Centres the main logo. For example, a 480x800 view with a 200x100 logo draws it
                // at (140, 350).
                canvas.drawBitmap(bmpLogo, getWidth()/2 - bmpLogo.getWidth()/2, getHeight()/2 - bmpLogo.getHeight()/2, getPaintArea());
            }
            if (bmpLogoITM != null) {
                canvas.drawBitmap(bmpLogoITM, 5, 5, getPaintArea());
            }
            if (bmpLogoEVU != null) {
                // Top-right corner, flush with the right edge and 5 px from the top. Unlike the
                // other logos, this one uses the canvas width rather than the view width.
                canvas.drawBitmap(bmpLogoEVU, canvas.getWidth() - bmpLogoEVU.getWidth(), 5, getPaintArea());
            }
            if (bmpLogoIxdaVan != null) {
                // Bottom-left corner with a 5 px margin on both sides.
                canvas.drawBitmap(bmpLogoIxdaVan, 5, getHeight() - 5 - bmpLogoIxdaVan.getHeight(), getPaintArea());
            }
            // display information
            String value = "Ways4All - Navcom (C) 2011\nhttp://www.project.example\nMustermann, Beispiel, Muster";
            // drawText does not break lines, so each part is drawn separately.
            String[] arrayToDisplay = value.split("\n");
            getPaintText().setTextSize(14);
            int lineCount = 0;
            for (String line: arrayToDisplay) {
                // Baselines start 90 px below the centre and are spaced 15 px apart. For a height
                // of 800 they fall at 490, 505 and 520. x is the centre because the text paint
                // aligns CENTER.
                canvas.drawText(line, canvas.getWidth() / 2, getHeight() / 2 + 75 + (++lineCount) * 15, getPaintText());
            }
            // The shared text paint is left at size 12 for later users.
            getPaintText().setTextSize(12);
        }
    }

    /**
     * Returns information paint.
     * @return a paint for information drawing
     */
    public Paint getPaintText() {
        // Created once on first use and shared. Size or color changes by any caller carry over to
        // later draws.
        if (paintText == null) {
            paintText = new Paint();
            paintText.setColor(Color.BLACK);
            paintText.setTextAlign(Paint.Align.CENTER);
            paintText.setTextSize(14);
            paintText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return paintText;
    }

    /**
     * Return a default area paint.
     * @return a paint for area drawing
     */
    public Paint getPaintArea() {
        if (paintArea == null) {
            paintArea = new Paint();
            // A stroke width of 0 draws hairline outlines.
            paintArea.setStrokeWidth(0);
            paintArea.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        return paintArea;
    }

    /**
     * Return if current interface is hidden.
     * @return true if interface is hidden
     */
    public boolean isHiddenInterface() {
        return hiddenInterface;
    }
	
}
