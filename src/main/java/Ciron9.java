/*
 * Drives the animation canvas from the MIDlet lifecycle. The first startApp builds the canvas and
 * starts playback, and later startApp calls resume it. pauseApp and destroyApp forward to the
 * canvas's pause and stop methods, and an error form is shown if building the canvas throws.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * J2ME手机的动画和音乐播放器
 */
public class Ciron9 extends MIDlet {
    private Display display = Display.getDisplay(this);
    private AnimationCanvas animCanvas;

    protected void destroyApp(boolean unconditional) {
        // Null when startApp never ran or the canvas could not be built.
        if (animCanvas != null) {
            animCanvas.stopAnimationAndMusic();
        }
    }

    protected void pauseApp() {
        if (animCanvas != null) {
            animCanvas.pauseAnimationAndMusic();
        }
    }

    protected void startApp() throws MIDletStateChangeException {
        // Null only until a canvas is built, so this tells a fresh launch from a resume.
        if (animCanvas == null) {
            try {
                animCanvas = new AnimationCanvas(this);
                animCanvas.startAnimationAndMusic();
                display.setCurrent(animCanvas);
            } catch (Exception e) {
                // If the constructor threw, animCanvas stays null, so the next startApp tries to
                // build it again.
                showError("启动失败: " + e.toString());
            }
        } else {
            // 从暂停恢复时重新启动动画和音乐
            animCanvas.startAnimationAndMusic();
            display.setCurrent(animCanvas);
        }
    }
    
    /**
     * 显示错误信息
     */
    private void showError(String msg) {
        Form errorForm = new Form("错误");
        errorForm.append(msg);
        display.setCurrent(errorForm);
    }
}
