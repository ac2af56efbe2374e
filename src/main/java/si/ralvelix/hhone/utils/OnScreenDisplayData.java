/*
 * Computes what to draw on an on-screen overlay and where to draw it: a centred pause image, a
 * text strip along the bottom edge, a small logo, and one line of presenter text, all sized from
 * the surface dimensions. refresh reads the shared Status (session presenters, display flags, pass
 * code, current activity and context) and overwrites every layout field in one pass. The getters
 * then hand these values to the drawing code. Image fields hold asset file names, switched between
 * a transparent image and a visible one. Setters override single values only until the next
 * refresh.
 */
package si.ralvelix.hhone.utils;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.ralvelix.hhone.R;
import si.ralvelix.hhone.singleton.Status;

public class OnScreenDisplayData {
    private final static Logger logger = LoggerFactory.getLogger(OnScreenDisplayData.class.getSimpleName());
    private static final String TAG = OnScreenDisplayData.class.getSimpleName();

    // pause image
    private String pauseName = "Transparent.png";
    /**
     * Top-left corner of the pause image in surface pixels; the other offset fields below use the
     * same coordinates.
     */
    private int pauseOffsetX = 0;
    private int pauseOffsetY = 0;
    private int pauseOverlayWidth = 0;
    private int pauseOverlayHeight = 0;
    // text background image
    private String textBackgroundName = "Transparent.png";
    private int textBackgroundOffsetX = 0;
    private int textBackgroundOffsetY = 0;
    private int textBackgroundOverlayWidth = 0;
    private int textBackgroundOverlayHeight = 0;
    // presenter info text
    private String presenterInfo = "";
    /**
     * Text size in pixels, handed to Paint.setTextSize when measuring the line.
     */
    private int fontSize = 0;
    /**
     * Top-left position of the text, placed to the right of the logo.
     */
    private int textDeltaX = 0;
    private int textDeltaY = 0;
    // logo image
    private String logoName = "Transparent.png";
    private int logoOffsetX = 0;
    private int logoOffsetY = 0;
    private int logoOverlayWidth = 0;
    private int logoOverlayHeight = 0;

    /**
     * When checkPaused is true, the caller's paused argument is used as given; otherwise it is
     * read from the current session's presenter. Throws NumberFormatException when the pass code
     * is shown and roomPassCode is not an integer.
     */
    public void refresh(Status status, int surfaceWidth, int surfaceHeight, boolean checkPaused, boolean paused) {
        int max = Math.max(surfaceWidth, surfaceHeight);
        int min = Math.min(surfaceWidth, surfaceHeight);
        // pause
        String pausedText;
        // The pause image is a fixed 137x137 square centred on the surface; on a 1920x1080 surface
        // it sits at (891, 471).
        pauseOverlayWidth = 137;
        pauseOverlayHeight = 137;
        pauseOffsetX = (surfaceWidth - pauseOverlayWidth) / 2;
        pauseOffsetY = (surfaceHeight - pauseOverlayHeight) / 2;
        if (!checkPaused) {
            if (status.presenters.containsKey(status.sessionID)) {
                try {
                    // A null map entry throws NullPointerException here; it is caught below and
                    // treated as not paused.
                    paused = status.presenters.get(status.sessionID).paused;
                } catch (NullPointerException e) {
                    logger.error(String.format("%s - refresh - get presenter paused value; setting it to false", TAG), e);
                    paused = false;
                }
            } else {
                paused = false;
            }
        }
        if (paused) {
            pauseName = "Pause.png";
        } else {
            pauseName = "Transparent.png";
        }
        // presenter info
        String presenterName = status.getDeviceName();
        try {
            // Falls back to the literal "Paused" when there is no current activity or the lookup
            // hits null.
            pausedText = status.currentActivity.getResources().getString(R.string.MOBILE_TEXT_OSD_PAUSED);
        } catch (NullPointerException e) {
            logger.error(String.format("%s - refresh - cannot get pausedText", TAG), e);
            pausedText = "Paused";
        }
        // Kept as its own value so the truncation loop below can append it again after shortening
        // the name.
        final String pausedTextConst = String.format(" (%s)", pausedText);
        presenterInfo = "";
        if (status.showNameInOsd) {
            presenterInfo = presenterName;
            if (paused) {
                presenterInfo += pausedTextConst;
            }
        }
        // passcode
        String passCode = "";
        // The pass code is zero-padded to four digits, e.g. "42" becomes "0042". It is set apart
        // from a non-empty text by three spaces, and that separator stays part of passCode.
        if (status.isPassCodeRequired && status.showPassCodeInOSD) {
            passCode = String.format(Locale.US, "%04d", Integer.parseInt(status.roomPassCode));
            passCode = String.format("%s%s", (presenterInfo.equals("") ? "" : "   "), passCode);
            presenterInfo = String.format("%s%s", presenterInfo, passCode);
        }
        // An empty text line hides both the strip and the logo by switching them to the
        // transparent image.
        if (presenterInfo.equals("")) {
            textBackgroundName = "Transparent.png";
            logoName = "Transparent.png";
        } else {
            textBackgroundName = "TextBackground.png";
            logoName = "Watermark.png";
        }
        // text background
        textBackgroundOverlayWidth = (int) (surfaceWidth * (max == surfaceWidth ? 0.333 : 0.75));
        // The strip width set above is a third of the surface in landscape (width is the larger
        // side) and three quarters in portrait; the height is 5% of the shorter side. For
        // 1920x1080 this gives 639x54.
        textBackgroundOverlayHeight = (int) (min * 0.05);
        // Centres the strip horizontally and sets it flush with the bottom edge: (1920-639)/2 =
        // 640 and 1080-54 = 1026.
        textBackgroundOffsetX = (int) ((surfaceWidth - textBackgroundOverlayWidth) / 2d);
        textBackgroundOffsetY = surfaceHeight - textBackgroundOverlayHeight;
        // logo
        logoOverlayHeight = (int) (min * 0.025);
        logoOverlayWidth = logoOverlayHeight;
        // text
        fontSize = (int) (logoOverlayWidth * Settings.FontHeightIncrease);
        // Loads the thin font from assets on every refresh; status.currentContext must be set.
        Typeface typeface = Typeface.createFromAsset(status.currentContext.getAssets(), Settings.fontAssetsPath + Settings.fontNameThin);
        // logo and text position
        Rect rect = new Rect();
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(fontSize);
        // deltaXAll is the measured text width plus two logo widths, i.e. the span from the logo's
        // left edge to the text's right edge.
        paint.getTextBounds(presenterInfo, 0, presenterInfo.length(), rect);
        int deltaXAll = rect.width() + logoOverlayWidth * 2;
        // The text fits only if a further two-logo-width margin still fits in the strip. Otherwise
        // each pass drops one name character, adds "..." and measures again, keeping the paused
        // suffix and pass code whole. Once the name is empty, the text is left as it is.
        if (!presenterName.isEmpty() && deltaXAll + logoOverlayWidth * 2 > textBackgroundOverlayWidth) {
            do {
                // name must be truncated and "..." added!
                presenterName = presenterName.substring(0, presenterName.length() - 1);
                if (paused) {
                    presenterInfo = presenterName + "..." + pausedTextConst;
                } else {
                    presenterInfo = presenterName + "...";
                }
                // passCode is empty when the pass code is not shown, so this then adds nothing.
                presenterInfo += passCode;
                paint.setTextSize(fontSize);
                paint.getTextBounds(presenterInfo, 0, presenterInfo.length(), rect);
                deltaXAll = rect.width() + logoOverlayWidth * 2;
            } while (!presenterName.isEmpty() && deltaXAll + logoOverlayWidth * 2 > textBackgroundOverlayWidth);
        }
        // Centres the logo-plus-text block horizontally. For example, 400 px of text with a 27 px
        // logo gives deltaXAll 454 and offset (1920-454)/2 = 733. A block wider than the surface
        // gives a negative offset.
        logoOffsetX = (int) ((surfaceWidth - deltaXAll) / 2d);
        // Centres the logo vertically in the strip: (54-27)/2 = 13, so logoOffsetY = 1026+13 =
        // 1039.
        int deltaYAll = (int) ((textBackgroundOverlayHeight - logoOverlayHeight) / 2d);
        logoOffsetY = textBackgroundOffsetY + deltaYAll;
        // The text starts one logo width after the logo's right edge and shares its top
        // coordinate: 733+54 = 787.
        textDeltaX = logoOffsetX + logoOverlayWidth * 2;
        textDeltaY = logoOffsetY;
    }

    /**
     * Returns "Pause.png" after a paused refresh, otherwise "Transparent.png".
     */
    public String getPauseName() {
        return pauseName;
    }

    /**
     * Values set through setters last only until refresh runs again.
     */
    public void setPauseName(String pauseName) {
        this.pauseName = pauseName;
    }

    public int getPauseOffsetX() {
        return pauseOffsetX;
    }

    public void setPauseOffsetX(int pauseOffsetX) {
        this.pauseOffsetX = pauseOffsetX;
    }

    public int getPauseOffsetY() {
        return pauseOffsetY;
    }

    public void setPauseOffsetY(int pauseOffsetY) {
        this.pauseOffsetY = pauseOffsetY;
    }

    public int getPauseOverlayWidth() {
        return pauseOverlayWidth;
    }

    public void setPauseOverlayWidth(int pauseOverlayWidth) {
        this.pauseOverlayWidth = pauseOverlayWidth;
    }

    public int getPauseOverlayHeight() {
        return pauseOverlayHeight;
    }

    public void setPauseOverlayHeight(int pauseOverlayHeight) {
        this.pauseOverlayHeight = pauseOverlayHeight;
    }

    public String getTextBackgroundName() {
        return textBackgroundName;
    }

    public void setTextBackgroundName(String textBackgroundName) {
        this.textBackgroundName = textBackgroundName;
    }

    public int getTextBackgroundOffsetX() {
        return textBackgroundOffsetX;
    }

    public void setTextBackgroundOffsetX(int textBackgroundOffsetX) {
        this.textBackgroundOffsetX = textBackgroundOffsetX;
    }

    public int getTextBackgroundOffsetY() {
        return textBackgroundOffsetY;
    }

    public void setTextBackgroundOffsetY(int textBackgroundOffsetY) {
        this.textBackgroundOffsetY = textBackgroundOffsetY;
    }

    public int getTextBackgroundOverlayWidth() {
        return textBackgroundOverlayWidth;
    }

    public void setTextBackgroundOverlayWidth(int textBackgroundOverlayWidth) {
        this.textBackgroundOverlayWidth = textBackgroundOverlayWidth;
    }

    public int getTextBackgroundOverlayHeight() {
        return textBackgroundOverlayHeight;
    }

    public void setTextBackgroundOverlayHeight(int textBackgroundOverlayHeight) {
        this.textBackgroundOverlayHeight = textBackgroundOverlayHeight;
    }

    /**
     * Returns the text line to draw, which may be shortened with "..."; it is empty when neither
     * the name nor the pass code is shown.
     */
    public String getPresenterInfo() {
        return presenterInfo;
    }

    public void setPresenterInfo(String presenterInfo) {
        this.presenterInfo = presenterInfo;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getTextDeltaX() {
        return textDeltaX;
    }

    public void setTextDeltaX(int textDeltaX) {
        this.textDeltaX = textDeltaX;
    }

    public int getTextDeltaY() {
        return textDeltaY;
    }

    public void setTextDeltaY(int textDeltaY) {
        this.textDeltaY = textDeltaY;
    }

    public String getLogoName() {
        return logoName;
    }

    public void setLogoName(String logoName) {
        this.logoName = logoName;
    }

    public int getLogoOffsetX() {
        return logoOffsetX;
    }

    public void setLogoOffsetX(int logoOffsetX) {
        this.logoOffsetX = logoOffsetX;
    }

    public int getLogoOffsetY() {
        return logoOffsetY;
    }

    public void setLogoOffsetY(int logoOffsetY) {
        this.logoOffsetY = logoOffsetY;
    }

    public int getLogoOverlayWidth() {
        return logoOverlayWidth;
    }

    public void setLogoOverlayWidth(int logoOverlayWidth) {
        this.logoOverlayWidth = logoOverlayWidth;
    }

    public int getLogoOverlayHeight() {
        return logoOverlayHeight;
    }

    public void setLogoOverlayHeight(int logoOverlayHeight) {
        this.logoOverlayHeight = logoOverlayHeight;
    }

    /**
     * Lists every field by name with its current value.
     */
    @Override
    public String toString() {
        return "OnScreenDisplayData{" +
                "pauseName='" + pauseName + '\'' +
                ", pauseOffsetX=" + pauseOffsetX +
                ", pauseOffsetY=" + pauseOffsetY +
                ", pauseOverlayWidth=" + pauseOverlayWidth +
                ", pauseOverlayHeight=" + pauseOverlayHeight +
                ", textBackgroundName='" + textBackgroundName + '\'' +
                ", textBackgroundOffsetX=" + textBackgroundOffsetX +
                ", textBackgroundOffsetY=" + textBackgroundOffsetY +
                ", textBackgroundOverlayWidth=" + textBackgroundOverlayWidth +
                ", textBackgroundOverlayHeight=" + textBackgroundOverlayHeight +
                ", presenterInfo='" + presenterInfo + '\'' +
                ", fontSize=" + fontSize +
                ", textDeltaX=" + textDeltaX +
                ", textDeltaY=" + textDeltaY +
                ", logoName='" + logoName + '\'' +
                ", logoOffsetX=" + logoOffsetX +
                ", logoOffsetY=" + logoOffsetY +
                ", logoOverlayWidth=" + logoOverlayWidth +
                ", logoOverlayHeight=" + logoOverlayHeight +
                '}';
    }
}
