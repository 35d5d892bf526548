/*
 * Plays an 18-frame PNG animation centred on a canvas while a looping MIDI track plays, and falls
 * back to coloured placeholder frames if any image fails to load. The constructor loads the frames
 * and prefetches the player. startAnimationAndMusic then spawns a thread whose run loop advances
 * currentFrame and requests a repaint every FRAME_DELAY ms, and paint draws whichever frame is
 * current. The thread and the control methods share isRunning and animationThread, which together
 * decide when the loop ends. The exit command stops both the animation and the music before the
 * MIDlet is destroyed.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * 为J2ME手机使用PNG帧动画序列和MIDI背景音乐
 */
class AnimationCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Used only by commandAction to end the MIDlet.
     */
    private final Ciron9 midlet; // Reference to MIDlet
    private Image[] frames;      // Array of animation frames
    private int currentFrame = 0;
    private boolean isRunning = false;
    private Thread animationThread;
    private final int FRAME_DELAY = 100; // Delay between frames in ms

    // 退出命令
    private final Command exitCommand = new Command("退出Funky", Command.EXIT, 1);

    // 音乐播放器
    private Player musicPlayer;

    public AnimationCanvas(Ciron9 midlet) throws IOException {
        this.midlet = midlet;

        // Image array for 18 frames (CirnoFunky01.png to CirnoFunky18.png)
        frames = new Image[18];
        
        // 加载帧序列
        try {
            for (int i = 0; i < frames.length; i++) {
                // Pads one-digit numbers, so i=0 gives "01", i=8 gives "09", i=9 gives "10" and
                // i=17 gives "18".
                String frameNum = (i < 9) ? "0" + (i + 1) : String.valueOf(i + 1);
                frames[i] = Image.createImage("/CirnoFunky" + frameNum + ".png");
            }
        } catch (IOException e) {
            // 图像加载失败时，创建占位符图像
            for (int i = 0; i < frames.length; i++) {
                // One failed load replaces every frame with a placeholder, including frames that
                // had already loaded.
                frames[i] = createDefaultFrame(i);
            }
        }
        
        // 初始化音乐播放器
        try {
            InputStream is = getClass().getResourceAsStream("/9class.mid");
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            musicPlayer.prefetch();
        } catch (Exception e) {
            System.out.println("无法加载音乐: " + e);
        }

        // 添加退出命令
        addCommand(exitCommand);
        setCommandListener(this);
    }

    /**
     * 创建默认的纯色帧，用于在无法加载图像时替代
     */
    private Image createDefaultFrame(int index) {
        Image img = Image.createImage(50, 50);
        Graphics g = img.getGraphics();
        
        // Colours cycle every four frames, so index 5 (frame 6) is green.
        switch(index % 4) {
            case 0: g.setColor(0xFF0000); break;
            case 1: g.setColor(0x00FF00); break;
            case 2: g.setColor(0x0000FF); break;
            case 3: g.setColor(0xFFFF00); break;
        }
        
        g.fillRect(0, 0, 50, 50);
        g.setColor(0x000000);
        g.drawString("帧 " + (index + 1), 5, 5, Graphics.TOP|Graphics.LEFT);
        
        return img;
    }

    /**
     * 处理命令动作
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            // Stops playback here because notifyDestroyed does not call destroyApp.
            stopAnimationAndMusic();
            midlet.notifyDestroyed();
        }
    }

    /**
     * 启动动画和音乐
     */
    public void startAnimationAndMusic() {
        // The guard keeps a repeated start from launching a second animation thread.
        if (!isRunning) {
            isRunning = true;
            animationThread = new Thread(this);
            animationThread.start();
            
            // 同步启动音乐播放
            if (musicPlayer != null) {
                try {
                    // A count of -1 repeats the track without end.
                    musicPlayer.setLoopCount(-1); // 循环播放
                    musicPlayer.start();
                } catch (MediaException e) {
                    System.out.println("音乐播放失败: " + e);
                }
            }
        }
    }

    /**
     * 停止动画和音乐
     */
    public void stopAnimationAndMusic() {
        isRunning = false;
        // Clearing the flag or the reference ends run(); the thread exits after its current sleep.
        animationThread = null;       
       // 同步停止音乐播放
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.close();
            } catch (MediaException e) {
                System.out.println("停止音乐失败: " + e);
            }
        }
    }

    /**
     * 暂停动画和音乐
     */
    public void pauseAnimationAndMusic() {
        // Keeps animationThread set; the next start replaces it, and the identity check in run
        // makes the old thread exit even if it wakes with isRunning true again.
        isRunning = false;
        
        // 暂停音乐播放
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (MediaException e) {
                System.out.println("暂停音乐失败: " + e);
            }
        }
    }

    // Animation thread
    public void run() {
        // Comparing the thread identity as well means a thread left over from a quick pause and
        // restart stops, instead of advancing frames alongside the new one.
        while (isRunning && animationThread == Thread.currentThread()) {
            // Advances before painting and wraps 17 back to 0, so the first frame the loop draws
            // is index 1.
            currentFrame = (currentFrame + 1) % frames.length;
            repaint();
            try {
                Thread.sleep(FRAME_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 绘制方法
    protected void paint(Graphics g) {
        // 首先清除整个屏幕，避免残影
        g.setColor(0xFFFFFF); // 白色背景
        // Clears to white first so that a smaller frame leaves no trace of the previous one.
        g.fillRect(0, 0, getWidth(), getHeight());
        
        // 只在有效图像时绘制
        if (frames != null && currentFrame < frames.length && frames[currentFrame] != null) {
            Image current = frames[currentFrame];            
            // 计算居中位置
            int x = (getWidth() - current.getWidth()) / 2;
            int y = (getHeight() - current.getHeight()) / 2;
            
            // 绘制图像
            g.drawImage(current, x, y, Graphics.LEFT | Graphics.TOP);
        } 
        
        // 绘制标题
        g.setColor(0x0000FF); // 蓝色文本
        // The title is drawn last so it stays on top of the frame.
        g.drawString("Cirno Funky!", getWidth() / 2, 10, Graphics.HCENTER | Graphics.TOP);
    }
}
