/*
 * Player panel whose widgets and playback state live in static fields, so static setters can
 * update them from any thread. Those setters post their work through MainActivity.runOnUiThread.
 * bindViews looks up and wires every control and must run before the setters. The SeekBar works in
 * thousandths of the track: primary progress is playback and secondary progress is the buffered
 * part. totalLength, in seconds, converts between thousandths and seconds. While the user drags
 * the bar, seeking blocks playback updates, and the thumb cannot go past the buffered point.
 */
package _4m.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import belsalor.belsalor.MainActivity;
import belsalor.belsalor.Player;
import belsalor.belsalor.R;

import unnamed.MathUtil;

/**
 * <p>Prehravacova sekce s ovladaci a zobrazeni prubehu prehravani</p>
 *
 */
public class PlayerForm extends LinearLayout
{
    static CoverImage coverImage;
    static TextView titleText;
    static TextView artistText;
    private static TextView durationText;
    static SeekBar progressBar;
    static TextView elapsedText;
    static ImageButton playPauseButton;
    /**
     * Track duration in seconds, used to convert between seconds and the 0..1000 bar scale.
     */
    static int totalLength;
    public static int position;
    public static int bufferedPosition;
    /**
     * True between the start and end of a touch drag on the progress bar.
     */
    static boolean seeking;
    public static boolean expanded;
    public static boolean ready = false;
    
    /**
     * Instance sekce prehravace
     */
    public static PlayerForm instance = null;

    /**
     * Konstruktor prehravace
     * @param context kontext aplikace
     * @param attributes atributy prvku
     */
    public PlayerForm(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        PlayerForm.instance = this;
    }
    
    /**
     * Proces ovladajici prehravac a prislusne vizualni komponenty
     */
    public final void bindViews()
    {
        PlayerForm.coverImage = (CoverImage)findViewById(R.id.coverImage);
        // Tile bitmap used by CoverImage to draw the frame around the cover.
        PlayerForm.coverImage.coverBitmap = BitmapFactory.decodeResource(MainActivity.resources, R.drawable.kachlicka);
        PlayerForm.coverImage.setClickable(true);
        PlayerForm.coverImage.setOnClickListener(new OnClickListener()
            {
                public final void onClick(View v)
                {
                    // Each click flips expanded and applies matching layout params. FILL_PARENT
                    // lets the cover take the free space, and WRAP_CONTENT shrinks it to its
                    // content.
                    PlayerForm.expanded = PlayerForm.expanded ? false : true;
                    if (PlayerForm.expanded)
                    {
                        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                        par.gravity = Gravity.CENTER;
                        par.weight = 1.0f;
                        PlayerForm.coverImage.setLayoutParams(par);
                    }
                    else
                    {
                        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        par.gravity = Gravity.CENTER;
                        par.weight = 1.0f;
                        PlayerForm.coverImage.setLayoutParams(par);
                    }
                }
            }
        );
        // The flag is inverted first so that performClick flips it back, applying the layout for
        // the current expanded value without changing it.
        PlayerForm.expanded = !PlayerForm.expanded;
        PlayerForm.coverImage.performClick();
        PlayerForm.titleText = (TextView)findViewById(R.id.titleText);
        PlayerForm.artistText = (TextView)findViewById(R.id.artistText);
        ImageButton previousButton = (ImageButton)findViewById(R.id.previousButton);
        previousButton.setOnClickListener(new OnClickListener()
        {
            public final void onClick(View v)
            {
                // When downloading, with a current track, more than 5 s in, the button restarts
                // the track; otherwise it goes to the previous track.
                if (SettingsForm.downloading && Player.cTrack != null && (position > 5))
                    Player.seekToFraction(0);
                else
                    Player.playPrevious();
            }
        });
        PlayerForm.playPauseButton = (ImageButton)findViewById(R.id.playPauseButton);
        PlayerForm.playPauseButton.setOnClickListener(new OnClickListener()
        {
            public final void onClick(View v)
            {
                Player.tglPause();
            }
        });
        ImageButton nextButton = (ImageButton)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new OnClickListener()
        {
            public final void onClick(View v)
            {
                Player.playNext();
            }
        });
        PlayerForm.progressBar = (SeekBar)findViewById(R.id.progressBar);
        // The bar's range is 1000, so progress is in thousandths of the track.
        PlayerForm.progressBar.setMax(1000);
        PlayerForm.seeking = false;
        PlayerForm.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public final void onStopTrackingTouch(SeekBar p1)
            {
                seeking = false;
                // Clamps the thumb to the buffered point and multiplies by totalLength; the
                // *1000/1000 cancels. For example, progress 500, secondary 800 and totalLength 240
                // pass 120000.
                Player.seekToFraction(MathUtil.min(p1.getProgress(), p1.getSecondaryProgress()) * totalLength * 1000 / 1000);
            }

            public final void onStartTrackingTouch(SeekBar p1)
            {
                seeking = true;
            }

            public final void onProgressChanged(SeekBar p1, int p2, boolean p3)
            {
                // Only user drags are handled. A drag past the buffered point snaps back to it;
                // otherwise the shown time follows. For example, progress 500 of 240 s gives
                // position 120 and "2:00".
                if (p3)
                    if (p2 <= p1.getSecondaryProgress()) {
                        position = totalLength * p2 / 1000;
                        elapsedText.setText(formatTime(position));
                    } else
                        p1.setProgress(p1.getSecondaryProgress());
            }
        });
        PlayerForm.elapsedText = (TextView)findViewById(R.id.elapsedText);
        PlayerForm.durationText = (TextView)findViewById(R.id.durationText);
        
        resetView();
    }
    
    /**
     * Metoda nastavujici textove zobrazeni pozice skladby
     * @param position pozice prehravani ve skladbe v sekundach
     */
    public static void setPosition(final int position)
    {
        // Ignored during a drag, so playback reports do not move the thumb out from under the
        // user's finger.
        if (!PlayerForm.seeking)
        {
            MainActivity.instance.runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    elapsedText.setText(formatTime(position));
                    PlayerForm.position = position;
                    // Converts seconds to thousandths, with 0 when the duration is unknown. For
                    // example, 60 s of 240 s gives 250.
                    progressBar.setProgress(totalLength != 0 ? (position * 1000) / totalLength : 0);
                }
            });
        }
    }

    /**
     * Nastaveni hlavniho a vedlejsiho nadpisu prehravace
     * @param newTitle hlavni nadpis
     * @param newArtist vedlejsi nadpis
     */
    public static void setTitleAndArtist(final String newTitle, final String newArtist)
    {
        MainActivity.instance.runOnUiThread(new Runnable()
        {
            public final void run()
            {
                titleText.setText(newTitle);
                artistText.setText(newArtist);
                // Duration is zeroed first, synchronously, so the posted setPosition and
                // setBuffered see totalLength 0 and the guard in setPosition avoids dividing by
                // zero.
                setDuration(0);
                setPosition(0);
                setBuffered(0);
            }
        });
    }
    
    /**
     * Nastaveni tlacitke na prehravici ci pauze
     * @param nowPlaying stav prehravani nebo pauzy
     */
    public static void setPlaying(final boolean nowPlaying)
    {
        MainActivity.instance.runOnUiThread(new Runnable()
        {
            public final void run()
            {
                playPauseButton.setImageResource(nowPlaying ? R.drawable.pause : R.drawable.play);
            }
        });
    }
    
    /**
     * Nastaveni bitmapy obrazku obalky pro zadanou skladbu
     * @param albumArt data obrazku obalky
     */
    public static void setCover(final byte[] albumArt)
    {
        MainActivity.instance.runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    // A null cover hides the view but keeps its space in the layout.
                    if (albumArt == null)
                        coverImage.setVisibility(View.INVISIBLE);
                    else
                    {
                        coverImage.setImageBitmap(BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length));
                        coverImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        );
    }
    
    /**
     * Nastaveni prehravace na prislusnou skladbu v dotazu
     * @param row radek
     */
    public static void setTrackFromRow(String[] row)
    {
        // Expects the Playlist row layout: title at index 1, then artist at 5 and product at 4,
        // joined as "artist - product".
        setTitleAndArtist(row[1], row[5] + " - " + row[4]);
    }
    
    public static void resetView()
    {
        MainActivity.instance.runOnUiThread(new Runnable()
        {
            public final void run()
            {
                titleText.setText(R.string.notitle);
                artistText.setText(R.string.notrack);
                totalLength = 1;
                setPosition(0);
                setDuration(0);
                setBuffered(0);
            }
        });
    }

    /**
     * Not posted to the UI thread, so it must be called on it, as it is from setTitleAndArtist and
     * resetView.
     */
    public static void setDuration(final int seconds)
    {
        durationText.setText(formatTime(seconds));
        totalLength = seconds;
    }

    /**
     * Takes the buffered point in thousandths, not seconds, and stores it in seconds. For example,
     * 500 with a 240 s track gives bufferedPosition 120.
     */
    public static void setBuffered(final int position)
    {
        MainActivity.instance.runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    progressBar.setSecondaryProgress(position);
                    bufferedPosition = totalLength * position / 1000;
                }
            }
        );
    }

    /**
     * Minutes are not wrapped into hours: 125 gives "2:05" and 3725 gives "62:05".
     */
    protected static String formatTime(int seconds)
    {
        int secs = seconds % 60;
        return ("" + seconds / 60 + ":" + (secs < 10 ? "0" : "") + secs);
    }
    
}
