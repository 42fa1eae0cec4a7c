/*
 * Exercises the game's models without any activity. It covers the events Board sends when two
 * turned cards match or miss and when the last pair goes, and the match rule and change notices of
 * Card. It also checks how Theme pairs each picture with the sound of the same name, and how
 * AsyncAssetImageLoaderTask decodes pictures and picks a sample size. Robolectric supplies the
 * application's assets, from which Theme reads the "alphabet" folder.
 */
package com.ralrolin.schoolyardmatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.ralrolin.schoolyardmatching.models.Board;
import com.ralrolin.schoolyardmatching.models.BoardChangeEvent.BoardChangeEventType;
import com.ralrolin.schoolyardmatching.models.BoardChangeListener;
import com.ralrolin.schoolyardmatching.models.Card;
import com.ralrolin.schoolyardmatching.models.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a new Theme from the "alphabet" folder of the test application's assets on each call.
     */
    private static Theme theme() {
        return new Theme(RuntimeEnvironment.getApplication().getAssets(), "alphabet");
    }

    @Test
    public void boardReportsMatchMissAndGameOver() throws Exception {
        // A 2 by 2 board has four cards; the loop below finds the card that matches the one at (0,
        // 0) and the first card that does not.
        Board board = new Board(2, 2, theme());
        List<BoardChangeEventType> events = new ArrayList<>();
        // Only the event types are kept, so the assertions below look at the most recent one.
        board.register((BoardChangeListener) event -> events.add(event.eventType));
        Card first = board.getCard(0, 0);
        Card pair = null;
        Card other = null;
        for (Card card : Arrays.asList(board.getCard(1, 0), board.getCard(0, 1), board.getCard(1, 1))) {
            if (first.isMatch(card)) {
                pair = card;
            } else if (other == null) {
                other = card;
            }
        }

        // Two cards that differ are turned back face down by the model itself once the second flip
        // is done, and the last event is CARD_NO_MATCH.
        first.flip();
        other.flip();
        assertTrue(first.IsFaceDown());
        assertTrue(other.IsFaceDown());
        assertEquals(BoardChangeEventType.CARD_NO_MATCH, events.get(events.size() - 1));

        // A matching pair leaves both cards inactive rather than face down.
        first.flip();
        pair.flip();
        assertFalse(first.IsActive());
        assertFalse(pair.IsActive());
        assertEquals(BoardChangeEventType.CARD_MATCH, events.get(events.size() - 1));

        // The IsActive check skips the pair already matched, so only the remaining pair is turned
        // and the board runs out of cards.
        for (Card card : Arrays.asList(board.getCard(1, 0), board.getCard(0, 1), board.getCard(1, 1))) {
            if (card.IsActive()) {
                card.flip();
            }
        }
        assertEquals(BoardChangeEventType.GAME_OVER, events.get(events.size() - 1));
        // GAME_OVER must appear exactly once in the whole run, not once per flip.
        assertEquals(1, events.stream().filter(e -> e == BoardChangeEventType.GAME_OVER).count());
    }

    @Test
    public void cardWithoutPictureMatchesItsPairAndKeepsItsPlaceInTheLoad() throws Exception {
        // A card with a voice file but no picture.
        Card voiceOnly = new Card();
        voiceOnly.SoundFilename("themes/alphabet/a.mp3");
        Card picture = theme().Cards().get(0);
        // Its clone matches it, while a picture card from the theme matches it in neither
        // direction.
        assertTrue(voiceOnly.isMatch((Card) voiceOnly.clone()));
        assertFalse(voiceOnly.isMatch(picture));
        assertFalse(picture.isMatch(voiceOnly));

        // The first parameter has no assetName; the loader must still return a slot for it, null,
        // so faces stay aligned index by index with the parameters.
        AsyncAssetImageLoaderTaskParams[] params = new AsyncAssetImageLoaderTaskParams[2];
        for (int i = 0; i < params.length; i++) {
            params[i] = new AsyncAssetImageLoaderTaskParams();
            params[i].context = RuntimeEnvironment.getApplication();
            params[i].cardWidth = 100;
            params[i].cardHeight = 100;
        }
        params[1].assetName = picture.ImageFilename();
        List<BitmapDrawable> faces = new AsyncAssetImageLoaderTask().doInBackground(params);
        assertEquals(2, faces.size());
        assertNull(faces.get(0));
        assertNotNull(faces.get(1));
    }

    @Test
    public void themeJoinsPictureAndVoiceOfOneName() {
        List<Card> cards = theme().Cards();
        // The alphabet theme yields 9 cards.
        assertEquals(9, cards.size());
        for (Card card : cards) {
            // Drops the last four characters, the picture's extension with its dot, and expects
            // the same base name with .mp3.
            String base = card.ImageFilename().substring(0, card.ImageFilename().length() - 4);
            assertEquals(base + ".mp3", card.SoundFilename());
        }
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingTheCardSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1000;
        options.outHeight = 800;
        // Worked case: 1000 x 800 at sample 4 decodes to 250 x 200, still at least 200 x 150. At 8
        // it would be 125 x 100, too small. When the request equals the source size, no halving
        // fits, so the sample stays 1.
        assertEquals(4, AsyncAssetImageLoaderTask.calculateInSampleSize(options, 200, 150));
        assertEquals(1, AsyncAssetImageLoaderTask.calculateInSampleSize(options, 1000, 800));
    }

    @Test
    public void listenersHearEachRealChangeOnce() {
        Card card = new Card();
        List<Object> heard = new ArrayList<>();
        PropertyChangeListener listener = event -> heard.add(event.getNewValue());
        // The same listener is registered twice, yet one change gives one call. Setting IsActive
        // to false a second time changes nothing and gives no call.
        card.register(listener);
        card.register(listener);
        card.IsActive(false);
        assertEquals(1, heard.size());
        card.IsActive(false);
        assertEquals(1, heard.size());
    }
}
