/*
 * Maps a likeability score to one of six fixed categories and picks a random title and comment
 * pair from it, with separate texts for female and male users. Each category is filled by its own
 * static block when the class initializes, so the lists are already populated by the time
 * getCategory returns one. Callers pass the returned Category to getRandomComment.
 */
package com.talrovik.util;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class HotometerCommentGenerator {

    /**
     * Holds one score band's title per gender and the comment lists that a random pick is drawn
     * from. The fields are package-private and are set only in this class's static blocks.
     */
    public static class Category {
        String maleTitle;
        String femaleTitle;
        List<String> femaleComments = new ArrayList<String>();
        List<String> maleComments = new ArrayList<String>();

        /**
         * Returns a Pair whose first value is the title and whose second is a random comment for
         * the chosen gender. Math.random() lies in [0,1), so multiplying by the list size and
         * truncating gives an index from 0 to size-1: with three comments, 0.7 gives 2.1 and index
         * 2. An empty list would make get(0) throw, but every list filled here has at least one
         * entry.
         */
        public Pair<String, String> getRandomComment(boolean female) {
            if(female) {
                return new Pair<String, String>(femaleTitle,femaleComments.get((int)(Math.random() * femaleComments.size())));
            } else {
                return new Pair<String, String>(maleTitle,maleComments.get((int)(Math.random() * maleComments.size())));
            }

        }
    }

    /**
     * Checks the thresholds from highest down, so the first match wins and each lower bound is
     * inclusive. A score of 95 or more, including values above 100, gives category95_100, and both
     * 80 and 94 give category80_95. Anything below 25, including negatives, gives category00_25.
     */
    public static Category getCategory(int likeability) {
        return likeability >= 95 ? category95_100 :
               likeability >= 80 ? category80_95 :
               likeability >= 70 ? category70_80 :
               likeability >= 50 ? category50_70 :
               likeability >= 25 ? category25_50 : category00_25;
    }

    static Category category95_100 = new Category();
    static {
        category95_100.maleTitle = "Alpha male";
        category95_100.femaleTitle = "On fi-yeeaarr!";
        category95_100.femaleComments.add("Agent provocateur!");
        category95_100.femaleComments.add("You were born to spice this app up!");
        category95_100.maleComments.add("You’re hotter than sun of a beach!");
        category95_100.maleComments.add("You were born to spice this app up!");
    }

    static Category category80_95 = new Category();
    static {
        category80_95.maleTitle = "Mr. Awesome";
        category80_95.femaleTitle = "So hawt!";
        category80_95.femaleComments.add("Damn, you’re sexy! Proved.");
        category80_95.maleComments.add("Oh, Lord! You are driving them crazy!");
    }

    static Category category70_80 = new Category();
    static {
        category70_80.maleTitle = "Daddy’s home!";
        category70_80.femaleTitle = "So seductive";
        category70_80.femaleComments.add("You’re sexy and you know it!");
        category70_80.femaleComments.add("Aww. Look at you! You're heating the place up!");
        category70_80.femaleComments.add("Come on baby light my fire!");
        category70_80.maleComments.add("You’re sexy and you know it!");
        category70_80.maleComments.add("Aww. Look at you! You're heating the place up!");
        category70_80.maleComments.add("Come on baby light my fire!");
    }

    static Category category50_70 = new Category();
    static {
        category50_70.maleTitle = "Heart Melter";
        category50_70.femaleTitle = "Heart Melter";
        category50_70.femaleComments.add("Yeah, Good! But not that hot... Spice up!");
        category50_70.femaleComments.add("Nice and delighting eyes. Way to go ;)");
        // The male list in this band holds a single comment, so male users here always get the
        // same text.
        category50_70.maleComments.add("Yeah, Good! But not that hot... Spice up!");

    }

    static Category category25_50 = new Category();
    static {
        category25_50.maleTitle = "The Cape of Good Hope";
        category25_50.femaleTitle = "The Cape of Good Hope";
        category25_50.femaleComments.add("C'mon! Make them feel you got sex appeal!");
        category25_50.femaleComments.add("Show me the meaning of being modest! C’mon, the more sexy, the more famous!");
        category25_50.femaleComments.add("Good start, princess. Now get hotter and show who’s the Queen here!");
        category25_50.maleComments.add("C'mon! Make them feel you got sex appeal!");
        category25_50.maleComments.add("Show me the meaning of being modest! C’mon, the more sexy, the more famous!");
        category25_50.maleComments.add("Good start, stud! But move on to show them who’s the Boss!");
    }

    /**
     * This is the lowest band, returned for every score below 25.
     */
    static Category category00_25 = new Category();
    static {
        category00_25.maleTitle = "Well, nobody’s perfect";
        category00_25.femaleTitle = "Well, nobody’s perfect";
        category00_25.femaleComments.add("Whoa-whoa-whoa! Not that way! Show me the hotness!");
        category00_25.femaleComments.add("Forever alone mode on? C’mon add more hot photos. Show ‘em what you got!");
        category00_25.femaleComments.add("Better sexy than lonely. More hot photos!");
        category00_25.femaleComments.add("Take it easy, cutie. It’s not your best pic.");
        category00_25.femaleComments.add("I'm going to make you an offer you can't refuse. New hot pics, more hot boys. It always works. That’s it.");
        category00_25.maleComments.add("Whoa-whoa-whoa! Not that way! Show me the hotness!");
        category00_25.maleComments.add("Forever alone mode on? C’mon add more hot photos. Show ‘em what you got!");
        category00_25.maleComments.add("Better sexy than lonely. More hot photos!");
        category00_25.maleComments.add("I'm going to make you an offer you can't refuse. New hot pics, more hot girls. It always works. That’s it.");
    }
}
