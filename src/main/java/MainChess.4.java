/*
 * A MIDlet that plays short tones from bundled resources, draws single frames from an image strip,
 * and keeps a player profile in a record store. Tone playback reads the resource into bytes, then
 * hands it to a Nokia Sound object that replaces any earlier one. The profile is stored as seven
 * UTF strings in record 1 of the store named by recordStoreName: loadRecordStore fills playerName,
 * soundEnabled, password and localPlayer from it, and saveRecordStore writes them back in the same
 * order. localPlayer and recordStoreName must be set before either is called. readFileText and
 * writeRecord keep one string per named store.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Sound playback, reading bundled resources, and saving and loading the local
// player record in a record store.
public class MainChess extends MIDlet implements Runnable, CommandListener {

    public static final Command registerCommand = new Command("\u6ce8\u518c", 2, 1);
    public static final int[] loginButtonBounds = {156, 109, 13, 33};
    public static final int[] bottomAvatarBox = {148, 164, 26, 26};
    public static final int[] avatarPositions = {26, 124};
    public static String lastMessage = "";
    private static Image scrollImage;
    /**
     * Width and height of one frame in scrollImage; drawFrame uses them both as the clip size and
     * as the step between frames.
     */
    public static int frameWidth;
    public static int frameHeight;
    private static Image bgImage;
    private static Image pieceImage;
    /**
     * Gates every tone played through playResourceSound; saved as "1"/"0" and defaults to true
     * when no profile can be read.
     */
    public static boolean soundEnabled;
    private String password;
    public static String playerName;
    public Profile localPlayer;
    private String recordStoreName;
    public Sound soundPlayer;
    private String statusText;
    private int firstValue;
    private int secondValue;

    // Draws one frame of the horizontal frame strip at (x, y).
    public static final void drawFrame(Graphics graphics, int x, int y, int frameIndex) {
        // The caller's clip is saved so it can be restored once the single frame is drawn.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, frameWidth, frameHeight);
        // Shifting the strip left by frameIndex * frameWidth brings the wanted frame under the
        // clip: with frameWidth 16 and frameIndex 2 the image starts at x - 32, so its columns 32
        // to 47 show. Anchor 20 is TOP | LEFT.
        graphics.drawImage(scrollImage, x - frameIndex * frameWidth, y, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Does nothing while sound is off; any Throwable from reading or playing is swallowed, so a
     * missing or unplayable resource never reaches the caller.
     */
    private void playResourceSound(final String path) {
        if (!soundEnabled) {
            return;
        }
        try {
            this.playSoundData(this.readResource(path));
        }
        catch (final Throwable t) {}
    }
    
    /**
     * Releasing and clearing the field lets playSoundData call this before each new tone without
     * touching a released player twice.
     */
    public final void stopSound() {
        if (this.soundPlayer != null) {
            this.soundPlayer.stop();
            this.soundPlayer.release();
            this.soundPlayer = null;
        }
    }
    
    private void playSoundData(final byte[] array) throws Throwable {
        // Only one Sound is held at a time; a new tone cuts off the one still playing.
        this.stopSound();
        this.soundPlayer = new Sound(array, 1);
        // 255 is the top of the Sound gain range, and play(1) plays the tone once.
        this.soundPlayer.setGain(255);
        this.soundPlayer.play(1);
    }
    
    /**
     * Reads one byte at a time into a buffer that grows from 512 bytes. Returns null on any
     * failure, including a missing resource, where the stream is null and the first read throws.
     */
    public final byte[] readResource(final String s) {
        byte[] toByteArray = null;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(512);
            int n2;
            for (int n = resourceAsStream.read(); n >= 0; n = n2) {
                byteArrayOutputStream.write(n);
                n2 = resourceAsStream.read();
            }
            resourceAsStream.close();
            toByteArray = byteArrayOutputStream.toByteArray();
        }
        catch (final Throwable t) {}
        return toByteArray;
    }
    
    /**
     * Each of the three tone methods maps to one fixed resource path and obeys soundEnabled.
     */
    public final void playStepSound() {
        this.playResourceSound("/step.ott");
    }
    
    public final void playWinSound() {
        this.playResourceSound("/win.ott");
    }
    
    public final void playFailSound() {
        this.playResourceSound("/fail.ott");
    }


    /**
     * Opening with create set to false throws when the store is absent, which lands in the catch
     * and resets every field. A bad level text also resets everything there, because
     * Integer.parseInt throws NumberFormatException, and that includes the fields already read.
     */
    private void loadRecordStore() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(this.recordStoreName, false);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            playerName = dataInputStream.readUTF();
            this.localPlayer.userId = dataInputStream.readUTF();
            this.password = dataInputStream.readUTF();
            final String soundFlag = dataInputStream.readUTF();
            // Sound stays on unless the stored flag is exactly "0", while the option is on only
            // for exactly "1".
            soundEnabled = (soundFlag == null || !soundFlag.equals("0"));
            this.localPlayer.nickname = dataInputStream.readUTF();
            final String optionFlag = dataInputStream.readUTF();
            this.localPlayer.optionEnabled = (optionFlag == null || optionFlag.equals("1"));
            final String levelText = dataInputStream.readUTF();
            this.localPlayer.setLevel((levelText == null) ? 0 : Integer.parseInt(levelText));
            byteArrayInputStream.close();
            dataInputStream.close();
        }
        catch (final Throwable t) {
            System.out.println(new StringBuffer().append("RecordStore ").append(this.recordStoreName).append(" is null").toString());
            playerName = "";
            this.localPlayer.userId = "";
            this.password = "";
            soundEnabled = true;
            this.localPlayer.nickname = "";
            this.localPlayer.optionEnabled = true;
            this.localPlayer.setLevel(0);
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (final Throwable t2) {}
            }
        }
        // Runs after both a good read and a failed one. Only an empty userId triggers it, yet it
        // also replaces the stored password with User-PWD, or "" when that property is missing or
        // empty.
        if (this.localPlayer.userId == null || this.localPlayer.userId.length() == 0) {
            try {
                final String propertyId = this.getAppProperty("User-UID");
                final String propertyPassword = this.getAppProperty("User-PWD");
                if (propertyId == null || propertyId.length() == 0) {
                    this.localPlayer.userId = "";
                }
                else {
                    this.localPlayer.userId = propertyId;
                }
                if (propertyPassword == null || propertyPassword.length() == 0) {
                    this.password = "";
                }
                else {
                    this.password = propertyPassword;
                }
            }
            catch (final Exception ex) {
                this.localPlayer.userId = "";
                this.password = "";
            }
        }
    }

    /**
     * Deleting the store first means the single addRecord in a fresh store gets record ID 1, which
     * is the record loadRecordStore reads. Writes must keep the field order loadRecordStore
     * expects. A null string field makes writeUTF throw, leaving the store deleted and not
     * recreated.
     */
    private void saveRecordStore() {
        RecordStore open = null;
        try {
            RecordStore.deleteRecordStore(this.recordStoreName);
        }
        catch (final Throwable t) {}
        try {
            open = RecordStore.openRecordStore(this.recordStoreName, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(playerName);
            dataOutputStream.writeUTF(this.localPlayer.userId);
            dataOutputStream.writeUTF(this.password);
            dataOutputStream.writeUTF(MainChess.soundEnabled ? "1" : "0");
            dataOutputStream.writeUTF(this.localPlayer.nickname);
            // The option is written from optionFlag() rather than from the optionEnabled field
            // that loadRecordStore sets, and the level is written as decimal text for parseInt on
            // reload.
            dataOutputStream.writeUTF(this.localPlayer.optionFlag() == 1 ? "1" : "0");
            dataOutputStream.writeUTF(String.valueOf(this.localPlayer.level));
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            open.addRecord(byteArray, 0, byteArray.length);
            dataOutputStream.flush();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (final Throwable t) {}
        finally {
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (final Throwable t2) {}
            }
        }
    }
    
    /**
     * Returns the first UTF string of record 1 in the named store. It returns null instead of
     * throwing when the store is missing, the record is absent or its data is not valid UTF.
     */
    public static final String readFileText(final String name) throws Exception {
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(name, false);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(open.getRecord(1));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            final String utf = dataInputStream.readUTF();
            byteArrayInputStream.close();
            dataInputStream.close();
            return utf;
        }
        catch (final Throwable t) {
            return null;
        }
        finally {
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (final Throwable t2) {}
            }
        }
    }
    
    /**
     * Replaces the store called name with one record holding s, which is the layout readFileText
     * reads. The first argument is the text and the second is the store name. Failures are
     * swallowed, so a failed write looks like a missing store on the next read.
     */
    public static final void writeRecord(final String s, final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (final Throwable t) {}
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(name, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(s);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            open.addRecord(byteArray, 0, byteArray.length);
            dataOutputStream.flush();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (final Throwable t) {}
        finally {
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (final Throwable t2) {}
            }
        }
    }
}
