/*
 * Builds a themed card deck from the asset folder themes/<name>, merging a .png and an .mp3 that
 * share a base name into one Card, and lists the available theme folders. Board calls shuffleCards
 * and then takes cards from the front of Cards(), so the shuffle decides which cards a game uses.
 */
package com.ralrolin.schoolyardmatching.models;

import android.content.Context;
import android.content.res.AssetManager;

import com.ralrolin.schoolyardmatching.NotificationObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Theme extends NotificationObject {

    private static final String THEMES_DIR = "themes";

    private List<Card> cards;

    public void Cards(List<Card> cards) {
        List<Card> oldValue = this.cards;
        this.cards = cards;
        notifyListeners("Cards", oldValue, this.cards);
    }
    public List<Card> Cards() { return cards; }

    public void shuffleCards() {
        Collections.shuffle(cards, new Random());
    }

    private String name;
    public String Name() { return name; }

    /**
     * Returns the entries of the themes asset folder, or an empty list if listing fails; the list
     * from Arrays.asList has a fixed size.
     */
    public static List<String> AllThemes(Context context) {
        List<String> themeList = new ArrayList<>();
        AssetManager assetManager = context.getAssets();

        try {
            String[] files = assetManager.list(THEMES_DIR);

            themeList = Arrays.asList(files);

        } catch (IOException ioE) {
        }
        return themeList;
    }

    public Theme(AssetManager assetManager, final String name) {
        this.name = name;
        List<Card> cardList = new ArrayList<>();

        Map<String, Card> cardDictionary = new HashMap<>();

        try {
            String[] files = assetManager.list(THEMES_DIR + File.separator + name);

            for (String file : Arrays.asList(files)) {
                // Dropping the last three characters keeps the dot, so cat.png and cat.mp3 both
                // map to the key "cat." and end up on the same Card.
                String filenameNoExt = file.substring(0, file.length() - 3);

                // A file ending in neither .png nor .mp3 creates no card; a card can end up with
                // only an image or only a sound.
                if (file.endsWith(".png")) {
                    String fileRelPath = THEMES_DIR + File.separator + name + File.separator + file;
                    if (cardDictionary.containsKey(filenameNoExt)) {
                        cardDictionary.get(filenameNoExt)
                                .ImageFilename(fileRelPath);
                    } else {
                        Card card = new Card();
                        card.ImageFilename(fileRelPath);
                        cardDictionary.put(filenameNoExt, card);
                    }
                }
                if (file.endsWith(".mp3")) {
                    String fileRelPath = THEMES_DIR + File.separator + name + File.separator + file;
                    if (cardDictionary.containsKey(filenameNoExt))
                        cardDictionary.get(filenameNoExt).SoundFilename(fileRelPath);
                    else {
                        Card card = new Card();
                        card.SoundFilename(fileRelPath);
                        cardDictionary.put(filenameNoExt, card);
                    }
                }
            }
        } catch (IOException ioE) {
        }

        // HashMap values come out in no fixed order, and a failed listing leaves the deck empty.
        cardList.addAll(cardDictionary.values());

        this.Cards(cardList);
    }
}
