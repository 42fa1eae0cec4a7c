/*
 * Holds a width-by-height grid of cards dealt in matching pairs from a Theme and turns card
 * face-up events into game events. The cardListener keeps the first face-up card in flippedCard
 * and compares it with the next one. It then either deactivates both cards or flips both back, and
 * reports CARD_MATCH, CARD_NO_MATCH or GAME_OVER to registered BoardChangeListeners. The
 * constructor sizes the grid and calls reset, which deals the cards; setCard and clearCards move
 * the listener registration along with the cards they place or remove.
 */
package com.ralrolin.schoolyardmatching.models;

import com.ralrolin.schoolyardmatching.NotificationObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Board extends NotificationObject {

    /**
     * Holds the first card of a pending pair between two face-up events; it is null when no pair
     * is in progress.
     */
    Card flippedCard = null;

    PropertyChangeListener cardListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Only face-up changes drive play. The flips back after a mismatch fire IsFaceDown
            // with true and fall through here, and the IsActive changes from a match fail the name
            // check.
            if (event.getPropertyName().equals("IsFaceDown")) {
                boolean isFaceDown = (Boolean) event.getNewValue();
                if (!isFaceDown) {
                    // card was turned face up
                    notifyBoardListeners(new BoardChangeEvent((Card) event.getSource(),
                            null,
                            BoardChangeEvent.BoardChangeEventType.CARD_FLIP));
                    if (flippedCard == null) {
                        // cache flipped card
                        flippedCard = (Card) event.getSource();
                    } else {
                        // compare cached flip card with new flipped card
                        Card newFlipped = (Card) event.getSource();
                        if (flippedCard.isMatch(newFlipped)) {
                            flippedCard.IsActive(false);
                            newFlipped.IsActive(false);
                            notifyBoardListeners(new BoardChangeEvent(flippedCard,
                                    newFlipped,
                                    BoardChangeEvent.BoardChangeEventType.CARD_MATCH));
                            // Matched cards are the inactive ones, so the game ends when every
                            // slot is inactive; on a 4x4 board that happens when the eighth match
                            // brings the count to 16 of 16.
                            if (NumMatchedCards() == TotalNumCards()) {
                                notifyBoardListeners(new BoardChangeEvent(flippedCard,
                                        newFlipped,
                                        BoardChangeEvent.BoardChangeEventType.GAME_OVER));
                            }
                        } else {
                            // no match: turn both cards face down again
                            flippedCard.flip();
                            // Both cards are already face down again when listeners receive
                            // CARD_NO_MATCH.
                            newFlipped.flip();
                            notifyBoardListeners(new BoardChangeEvent(flippedCard,
                                    newFlipped,
                                    BoardChangeEvent.BoardChangeEventType.CARD_NO_MATCH));
                        }
                        // Cleared after both outcomes, so the next face-up card starts a new pair.
                        flippedCard = null;
                    }
                }
            }
        }
    };

    /**
     * Counts inactive cards by scanning every slot, so each match adds two to the count.
     */
    public int NumMatchedCards() {
        int count = 0;

        for (int x=0; x < width; x++) {
            for (int y=0; y < height; y++) {
                Card card = getCard(x, y);
                if (!card.IsActive())
                    ++count;
            }
        }
        return count;
    }

    private int width;
    private int height;
    private Theme theme;

    private Card[][] cards;

    public int Width() { return width; }
    public int Height() { return height; }

    public int TotalNumCards() { return width * height; }

    /**
     * Moves the board's listener from the card being replaced to the new one, so only the current
     * occupant reports flips; passing null empties the slot.
     */
    public void setCard(Card card, int x, int y) {
        if (cards[x][y] != null)
            cards[x][y].unregister(cardListener);

        cards[x][y] = card;

        if (card != null)
            card.register(cardListener);
    }

    public Card getCard(int x, int y) { return cards[x][y]; }

    public Board(int width, int height, Theme theme) throws CloneNotSupportedException {
        this.width = width;
        this.height = height;
        this.theme = theme;

        cards = new Card[width][height];

        reset();
    }

    /**
     * The theme must hold at least TotalNumCards()/2 cards, and TotalNumCards() must be even,
     * because the grid is filled from a list with exactly two clones per pair. On a 3x3 board, 4
     * pairs give 8 cards for 9 slots and the fill runs past the list.
     */
    public void reset() throws CloneNotSupportedException {
        // reset & unregister existing cards
        for (int x=0; x < width; x++) {
            for (int y=0; y < height; y++) {
                Card card = cards[x][y];
                if (card != null) {
                    card.reset();
                    card.unregister(cardListener);
                }
            }
        }

        // Shuffling the theme first picks a random subset of its cards for the pairs; the second
        // shuffle randomizes where those cards sit.
        theme.shuffleCards();
        List<Card> themeCards = theme.Cards();
        List<Card> cards = new ArrayList<>();
        // Each chosen theme card yields two clones; for example, a 4x4 board takes the first 8
        // theme cards and deals 16.
        for (int i = 0; i < TotalNumCards()/2; i++) {
            cards.add((Card)themeCards.get(i).clone());
            cards.add((Card)themeCards.get(i).clone());
            themeCards.get(i).register(cardListener);
        }
        Collections.shuffle(cards, new Random());

        int listIdx = 0;
        for (int x=0; x < width; x++) {
            for (int y=0; y < height; y++) {
                // The local list shadows the field, hence this.cards; slots fill column by column,
                // with y varying fastest.
                this.cards[x][y] = cards.get(listIdx++);
            }
        }
    }

    private List<BoardChangeListener> boardListeners = new ArrayList<BoardChangeListener>();

    /**
     * Duplicate registrations are ignored, so a listener receives each event once.
     */
    public void register(BoardChangeListener listener) {
        synchronized (lock) {
            if (!boardListeners.contains(listener))
                boardListeners.add(listener);
        }
    }

    public void unregister(BoardChangeListener listener) {
        synchronized (lock) {
            boardListeners.remove(listener);
        }
    }

    /**
     * Listeners run synchronously on the caller's thread, in registration order, while the lock is
     * held.
     */
    protected void notifyBoardListeners(BoardChangeEvent evt) {
        synchronized (lock) {
            for (BoardChangeListener listener : boardListeners) {
                listener.boardChange(evt);
            }
        }
    }

    public void clearCards() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                this.setCard(null, x, y);
            }
        }
    }
}
