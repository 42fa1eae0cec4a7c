/*
 * Holds one card's face and active state, its image and sound asset paths, and an attached view
 * object. It announces each change to face, active state and filenames to its listeners by
 * property name. A new or reset card is face down and active; Board listens for IsFaceDown changes
 * and sets IsActive to false on matched pairs.
 */
package com.ralrolin.schoolyardmatching.models;

import com.ralrolin.schoolyardmatching.NotificationObject;

public class Card extends NotificationObject implements Cloneable {

    private boolean isFaceDown;
    private boolean isActive;
    private String imageFilename;
    private String soundFilename;
    private Object view;

    /**
     * Private, so face state changes only through the constructor, flip and reset; each call
     * passes the old and new values to notifyListeners.
     */
    private void IsFaceDown(boolean value) {
        boolean oldValue = isFaceDown;
        this.isFaceDown = value;
        notifyListeners("IsFaceDown", oldValue, this.isFaceDown);
    }
    public boolean IsFaceDown() { return isFaceDown; }

    public void IsActive(boolean value) {
        boolean oldValue = this.isActive;
        this.isActive = value;
        notifyListeners("IsActive", oldValue, this.isActive);
    }

    public boolean IsActive() {return isActive; }

    public void ImageFilename(String imageFilename) {
        String oldValue = this.imageFilename;
        this.imageFilename = imageFilename;
        notifyListeners("ImageFilename", oldValue, this.imageFilename);
    }

    public String ImageFilename() { return imageFilename; }

    public void SoundFilename(String soundFilename) {
        String oldValue = this.soundFilename;
        this.soundFilename = soundFilename;
        notifyListeners("SoundFilename", oldValue, this.soundFilename);
    }

    public String SoundFilename() { return soundFilename; }

    public void setView(Object view) {
        this.view = view;
    }

    public Object getView() {
        return view;
    }

    /**
     * Starts face down and active, the same state that reset restores.
     */
    public Card() {
        this.IsFaceDown(true);
        this.IsActive(true);
    }

    /**
     * Two cards match when their image filenames are equal, ignoring case. A theme entry built
     * from an .mp3 alone has none, and matches only another card without one.
     */
    public boolean isMatch(Card cardToMatch) {
        if (this.imageFilename == null)
            return cardToMatch.ImageFilename() == null;
        return this.imageFilename.equalsIgnoreCase(cardToMatch.ImageFilename());
    }

    /**
     * Toggles the face; turning a face-down card up is what triggers Board's pair check.
     */
    public void flip() {
        this.IsFaceDown(!this.IsFaceDown());
    }

    public void reset() {
        this.IsFaceDown(true);
        this.IsActive(true);
    }

    /**
     * Object.clone makes a shallow copy, so the clone starts with the same face and active flags
     * as the original and shares its path strings and view reference.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new CloneNotSupportedException();
        }
    }
}
