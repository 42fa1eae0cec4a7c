/*
 * Drives BoardActivity through Robolectric as a player would. It opens boards from an intent,
 * waits for the pictures to be decoded, taps cards through their FlipImageView, and moves the
 * paused main-looper clock on so queued flips, matches, misses and end-screen steps run.
 * Host.start in setUp binds the music service and records each sound handed to MediaPlayer, which
 * tests check with Host.asset. MenuActivityTest reuses the static helpers.
 */
package com.ralrolin.schoolyardmatching.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;

import com.ralrolin.schoolyardmatching.R;
import com.ralrolin.schoolyardmatching.Utils;
import com.ralrolin.schoolyardmatching.fragments.GameSizeFragment;
import com.ralrolin.schoolyardmatching.models.Card;
import com.ralrolin.schoolyardmatching.services.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fr.castorflex.android.flipimageview.library.FlipImageView;

@RunWith(RobolectricTestRunner.class)
public class BoardActivityTest {

    @Before
    public void setUp() {
        // The static flag is reset so ads and the interstitial run unless a test turns pro mode on
        // itself.
        Utils.PRO_MODE_ENABLED = false;
        Host.start();
    }

    /**
     * Runs the main-looper tasks that fall due within the given time, moving the paused clock on
     * by that much.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the board as the menu does and waits until its pictures are decoded. */
    static BoardActivity openBoard(GameSizeFragment.BoardSize size) throws InterruptedException {
        // The board size travels as the ordinal of BoardSize under ARG_BOARD_SIZE.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class)
                .putExtra(BoardActivity.ARG_BOARD_SIZE, size.ordinal());
        return waitLoaded(Robolectric.buildActivity(BoardActivity.class, intent).setup().get());
    }

    static BoardActivity waitLoaded(BoardActivity board) throws InterruptedException {
        // Decoding runs off the main thread, so this polls up to 500 times at 10 ms, about five
        // seconds of real time. Idling the main looper each round lets the result post back. The
        // assertion fails the test if loading never completes.
        for (int i = 0; i < 500 && !board.getLoadingComplete(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("pictures loaded", board.getLoadingComplete());
        return board;
    }

    /** The card wrappers of the table, row by row. */
    static List<View> cardViews(BoardActivity board) {
        // Assumes every child of the TableLayout is a row ViewGroup holding only card wrappers;
        // the list is in row, then column, order.
        List<View> views = new ArrayList<>();
        TableLayout table = board.findViewById(R.id.board_tableLayout);
        for (int y = 0; y < table.getChildCount(); y++) {
            ViewGroup row = (ViewGroup) table.getChildAt(y);
            for (int x = 0; x < row.getChildCount(); x++) {
                views.add(row.getChildAt(x));
            }
        }
        return views;
    }

    static Card card(View wrapper) {
        // The wrapper's tag is its FlipImageView, and that view's tag is the Card.
        return (Card) ((View) wrapper.getTag()).getTag();
    }

    static void tap(View wrapper) {
        ((FlipImageView) wrapper.getTag()).performClick();
        // Two seconds of looper time let the flip and any queued match or miss handling finish
        // after the click.
        idle(2000);
    }

    static View pairOf(List<View> views, View wrapper) {
        for (View other : views) {
            // Cards pair by equal picture file name. The identity check skips the wrapper itself;
            // with no pair found, the test fails.
            if (other != wrapper && card(other).ImageFilename().equals(card(wrapper).ImageFilename())) {
                return other;
            }
        }
        throw new AssertionError("no pair");
    }

    static void finishGame(BoardActivity board) {
        List<View> views = cardViews(board);
        for (View view : views) {
            // Once a pair is tapped both cards are inactive, so the second card of each pair is
            // skipped later and each pair is tapped only once.
            if (card(view).IsActive()) {
                tap(view);
                tap(pairOf(views, view));
            }
        }
    }

    /** A small board played to its end, 2.2 s on, with its buttons showing. */
    static BoardActivity endScreen() throws InterruptedException {
        BoardActivity board = openBoard(GameSizeFragment.BoardSize.SMALL);
        finishGame(board);
        // The extra 2.2 s is the wait after which the finish test sees the end-screen buttons.
        idle(2200);
        return board;
    }

    /** Picks a size in the size dialog that a click on the given button opens. */
    static void pickSize(FragmentActivity activity, int buttonId, int sizeId) {
        // The button opens a GameSizeFragment under the tag "dialog". The radio-button click is
        // the pick. Each 100 ms idle lets the fragment transaction and the click run.
        activity.findViewById(buttonId).performClick();
        idle(100);
        GameSizeFragment dialog = (GameSizeFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.getDialog().isShowing());
        ((RadioButton) dialog.getView().findViewById(sizeId)).performClick();
        idle(100);
    }

    @Test
    public void dealsShuffledPairsFaceDownAfterLoading() throws Exception {
        // The intent starts from a MenuActivity, as the app does; MEDIUM should deal 10 cards in 2
        // rows.
        Intent intent = new Intent(Robolectric.setupActivity(MenuActivity.class), BoardActivity.class)
                .putExtra(BoardActivity.ARG_BOARD_SIZE, GameSizeFragment.BoardSize.MEDIUM.ordinal());
        BoardActivity board = Robolectric.buildActivity(BoardActivity.class, intent).setup().get();
        // Right after setup and before loading ends, the latest dialog is the loading
        // ProgressDialog.
        ShadowProgressDialog loading = shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog());
        assertEquals("Loading...", loading.getMessage());
        waitLoaded(board);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        TableLayout table = board.findViewById(R.id.board_tableLayout);
        assertEquals(2, table.getChildCount());
        List<View> views = cardViews(board);
        assertEquals(10, views.size());
        for (View view : views) {
            FlipImageView face = (FlipImageView) view.getTag();
            // The FlipImageView kept in the tag must be the wrapper's first child.
            assertSame(face, ((ViewGroup) view).getChildAt(0));
            assertTrue(card(view).IsFaceDown());
            // Even face down, each face has a drawable, the card back, once loading is done.
            assertNotNull(face.getDrawable());
            assertNotNull(pairOf(views, view));
        }
    }

    @Test
    public void boardLeftWhileLoadingIsBuiltOnReturn() throws Exception {
        // The paused executor holds the AsyncTask work. Loading then finishes while the activity
        // is stopped, and the board must still be built when the activity comes back.
        PausedExecutorService loader = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loader);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class);
        ActivityController<BoardActivity> controller = Robolectric.buildActivity(BoardActivity.class, intent).setup();
        controller.pause().stop();
        loader.runAll();
        controller.restart().start().resume();
        waitLoaded(controller.get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The intent carries no size, so 6 cards are expected, the same count as SMALL.
        assertEquals(6, cardViews(controller.get()).size());
    }

    @Test
    public void turnsCardsMatchesAndMisses() throws Exception {
        BoardActivity board = openBoard(GameSizeFragment.BoardSize.LARGE);
        List<View> views = cardViews(board);
        View first = views.get(0);
        FlipImageView firstFace = (FlipImageView) first.getTag();
        // The back drawable is kept so the test can see it replaced on turning and restored after
        // a miss.
        android.graphics.drawable.Drawable back = firstFace.getDrawable();

        tap(first);
        assertFalse(card(first).IsFaceDown());
        assertNotSame(back, firstFace.getDrawable());
        // Host.asset rebuilds the DataSource the player was given, so this checks both the flip
        // sound and the card's own voice.
        assertTrue(Host.played.contains(Host.asset("flip.mp3")));
        assertTrue(Host.played.contains(Host.asset(card(first).SoundFilename())));

        // Turning its pair makes both wrappers invisible and the card inactive, and plays
        // Ta-Da.mp3.
        tap(pairOf(views, first));
        assertEquals(View.INVISIBLE, first.getVisibility());
        assertEquals(View.INVISIBLE, pairOf(views, first).getVisibility());
        assertFalse(card(first).IsActive());
        assertTrue(Host.played.contains(Host.asset("Ta-Da.mp3")));

        // Picks three active cards where each new one matches neither the first nor the latest
        // pick, so all three come from different pairs.
        List<View> others = new ArrayList<>();
        for (View view : views) {
            if (card(view).IsActive() && others.size() < 3 && (others.isEmpty()
                    || !card(others.get(others.size() - 1)).isMatch(card(view)) && !card(others.get(0)).isMatch(card(view)))) {
                others.add(view);
            }
        }
        View a = others.get(0), b = others.get(1), c = others.get(2);
        // a gets its full idle, but b and c are clicked back to back, so c arrives while the a/b
        // miss is still pending.
        tap(a);
        ((FlipImageView) b.getTag()).performClick();
        // the miss is still queued: this tap is ignored
        ((FlipImageView) c.getTag()).performClick();
        // After the wait all three are face down again, a and b show the saved back, and a stays
        // visible because a miss hides nothing.
        idle(2000);
        assertTrue(card(a).IsFaceDown());
        assertTrue(card(b).IsFaceDown());
        assertTrue(card(c).IsFaceDown());
        assertSame(back, ((FlipImageView) a.getTag()).getDrawable());
        assertSame(back, ((FlipImageView) b.getTag()).getDrawable());
        assertEquals(View.VISIBLE, a.getVisibility());
    }

    @Test
    public void finishingShowsEndScreenThenButtonsAndOneInterstitial() throws Exception {
        // The end view and cheering come at once while the buttons stay hidden. After 2.2 s the
        // overlay and buttons show, and a LAST_AD_TIME above zero shows the interstitial path ran.
        BoardActivity board = openBoard(GameSizeFragment.BoardSize.SMALL);
        finishGame(board);
        assertEquals(View.VISIBLE, board.findViewById(R.id.end_match).getVisibility());
        assertTrue(Host.played.contains(Host.asset("cheering.mp3")));
        assertEquals(View.INVISIBLE, board.findViewById(R.id.restartGame).getVisibility());
        idle(2200);
        assertEquals(View.VISIBLE, board.findViewById(R.id.end_match_overlay).getVisibility());
        assertEquals(View.VISIBLE, board.findViewById(R.id.returnToMenu).getVisibility());
        assertEquals(View.VISIBLE, board.findViewById(R.id.restartGame).getVisibility());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(board);
        assertTrue(prefs.getLong("LAST_AD_TIME", 0) > 0);
    }

    @Test
    public void interstitialShowsAtMostOnceAnHour() throws Exception {
        // Worked case: 600000 ms ago is under an hour, so LAST_AD_TIME stays as written. Moved
        // back a further 3600000 ms, to 70 minutes, the interstitial runs and stores a later time.
        BoardActivity board = openBoard(GameSizeFragment.BoardSize.SMALL);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(board);
        long tenMinutesAgo = System.currentTimeMillis() - 600000;
        prefs.edit().putLong("LAST_AD_TIME", tenMinutesAgo).commit();
        board.displayInterstitial();
        assertEquals(tenMinutesAgo, prefs.getLong("LAST_AD_TIME", 0));
        prefs.edit().putLong("LAST_AD_TIME", tenMinutesAgo - 3600000).commit();
        board.displayInterstitial();
        assertTrue(prefs.getLong("LAST_AD_TIME", 0) > tenMinutesAgo);
    }

    @Test
    public void restartPicksANewBoardOfThatSize() throws Exception {
        // Picking MEDIUM on the end screen finishes this board and starts another BoardActivity;
        // built from that intent, it deals 10 cards.
        BoardActivity board = endScreen();
        pickSize(board, R.id.restartGame, R.id.gameSizeMedium);
        assertTrue(board.isFinishing());
        Intent next = shadowOf(board).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), next.getComponent().getClassName());
        BoardActivity again = waitLoaded(Robolectric.buildActivity(BoardActivity.class, next).setup().get());
        assertEquals(10, cardViews(again).size());
    }

    @Test
    public void returnToMenuClearsTheStack() throws Exception {
        BoardActivity board = endScreen();
        // The menu is started with FLAG_ACTIVITY_CLEAR_TOP.
        board.findViewById(R.id.returnToMenu).performClick();
        Intent next = shadowOf(board).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void proModeHidesTheAdStripAndMakesNoInterstitial() throws Exception {
        // Pro mode is stored in the app's named preferences before the board opens.
        RuntimeEnvironment.getApplication().getSharedPreferences(Utils.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(Utils.PRO_MODE_ENABLED_NAME, true).commit();
        BoardActivity board = openBoard(GameSizeFragment.BoardSize.SMALL);
        View adView = board.findViewById(R.id.adView);
        // The AdView stub paints a background only in loadAd, so a null background means no ad was
        // requested.
        assertEquals(View.GONE, adView.getVisibility());
        assertNull("no ad loaded", adView.getBackground());
        finishGame(board);
        idle(2200);
        assertEquals(View.VISIBLE, board.findViewById(R.id.restartGame).getVisibility());
        // No interstitial means LAST_AD_TIME is never written in the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(board).contains("LAST_AD_TIME"));
    }
}
