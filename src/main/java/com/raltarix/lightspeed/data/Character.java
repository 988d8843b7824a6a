/*
 * Builds one character's summary from a JSON object and a race string supplied by the caller, and
 * lets a newer copy refresh the values that change.
 */
package com.raltarix.lightspeed.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Character {
    public int gender;
    public int dClass;
    public int characterLevel;
    public int powerLevel;
    public String emblemPath;
    public String backgroundPath;
    public String characterId;
    public String race;

    /**
     * Keys are read in order, and the first missing or mistyped key is only printed, so fields
     * after it keep their defaults of null or 0.
     */
    public Character(JSONObject object, String race) {
        try {
            characterId = object.getString("characterId");
            powerLevel = object.getInt("light");
            gender = object.getInt("genderType");
            dClass = object.getInt("classType");
            characterLevel = object.getJSONObject("levelProgression").getInt("level");
            this.race = race;

            if (object.has("emblemPath")) {
                // The JSON holds a relative path; the host prefix turns it into an absolute image
                // address.
                emblemPath = "https://www.bungie.net" + object.getString("emblemPath");
            }

            if (object.has("emblemBackgroundPath")) {
                backgroundPath = "https://www.bungie.net" + object.getString("emblemBackgroundPath");
            }


        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Copies level, light and emblem data only; id, gender, class and race stay as first parsed.
     */
    public void updateWith(Character otherCharacter) {
        powerLevel = otherCharacter.powerLevel;
        characterLevel = otherCharacter.characterLevel;
        emblemPath = otherCharacter.emblemPath;
        backgroundPath = otherCharacter.backgroundPath;
    }

}
