/*
 * MIDlet entry point: the constructor records itself in the static instance field, creates the
 * SoundPlayer singleton before the MainCanvas, and startApp fills appVersion from the application
 * descriptor.
 */
package sample;

import javax.microedition.midlet.MIDlet;

public class SampleMIDlet
        extends MIDlet {
    
    public static MainCanvas canvas = null;
    
    /** instance of this midlet */
    public static SampleMIDlet instance = null;
    
    public static String appVersion;
    
    public SampleMIDlet() 
    {
        instance = this;    
       SoundPlayer.createInstance();  
       canvas= new MainCanvas();
  
    }

    public void startApp() 
    {
         // startApp runs again on each resume, so appVersion is re-read every time.
         appVersion = getAppProperty("MIDlet-Version");
         if (appVersion == null) 
         {
                appVersion = "1.0.1";
         }
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
