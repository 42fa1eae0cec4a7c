/*
 * Carries one board notification: its type and up to two cards, with card1 left null for
 * CARD_FLIP.
 */
package com.ralrolin.schoolyardmatching.models;

public class BoardChangeEvent {

    public enum BoardChangeEventType {
        CARD_MATCH, CARD_NO_MATCH, CARD_FLIP, GAME_OVER
    }

    public Card card0;
    public Card card1;
    public BoardChangeEventType eventType;

    public BoardChangeEvent(Card card0, Card card1, BoardChangeEventType eventType) {
        this.card0 = card0;
        this.card1 = card1;
        this.eventType = eventType;
    }
}
