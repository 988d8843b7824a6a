/*
 * Fills a character badge view from a Character: emblem background image, class name, power level,
 * character level, and race with gender.
 */
package com.raltarix.lightspeed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltarix.lightspeed.data.DestinyClass;
import com.raltarix.lightspeed.data.Gender;
import com.squareup.picasso.Picasso;

public class CharacterBadgeController {

    public static void populateView(Context context, View view, com.raltarix.lightspeed.data.Character character) {
        // With no background path, a bundled placeholder emblem is shown instead of loading
        // through Picasso.
        if(character.backgroundPath != null) {
            Picasso.with(context).load(character.backgroundPath).into((ImageView) view.findViewById(R.id.background));
        }
        else{
            ((ImageView) view.findViewById(R.id.background)).setImageResource(R.drawable.unknown_emblem_background);

        }

        TextView classTV = view.findViewById(R.id.itemName);
        // A class value outside the three cases leaves the text view's previous text unchanged.
        switch(character.dClass){
            case DestinyClass.TITAN: classTV.setText("Titan"); break;
            case DestinyClass.HUNTER: classTV.setText("Hunter"); break;
            case DestinyClass.WARLOCK: classTV.setText("Warlock"); break;
        }
        ((TextView)view.findViewById(R.id.powerLevel)).setText("" + character.powerLevel);
        ((TextView)view.findViewById(R.id.level)).setText("Level " + character.characterLevel);
        // Starts empty so an unmatched gender yields the race followed by a trailing space, e.g.
        // "Human ".
        String gender = "";
        switch(character.gender){
            case Gender.MALE: gender = "Male"; break;
            case Gender.FEMALE: gender = "Female"; break;
        }
        ((TextView)view.findViewById(R.id.raceGender)).setText(character.race + " " + gender);

    }
}
