package com.talrovik.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.dto.Badge;

import java.util.List;

import org.junit.Test;

public class BadgesDaoTest extends AppTest {

    @Test
    public void badgesAreStoredAndReadBack() {
        App.signIn(4, "clara", 1004);  // clara voted, has a mutual, liked a photo, is in the top 100
        List<Badge> badges = syncThenList();
        assertEquals(5, badges.size());
        // The second stored badge is the spark, achievement 2.
        Badge spark = badges.get(1);
        assertEquals(2, spark.getAchieve_id());
        assertEquals("First Spark", spark.getName());
        assertEquals("I got my 1st spark", spark.getSharing_text());
        assertTrue(spark.getImg_big().endsWith("/img/badge2_big.png"));
        assertTrue(spark.getActive());
        assertFalse(spark.getRead());   // a new badge: the screen shows it as a splash
        // The fourth badge has not been earned.
        assertFalse(badges.get(3).getActive());

        // the next sync replaces the stored badges: the awarded ones are now read
        badges = syncThenList();
        assertEquals(5, badges.size());
        assertTrue(badges.get(1).getRead());
        // A badge that was not awarded stays unread after the second sync.
        assertFalse(badges.get(3).getRead());
    }

    /** As the badges screen does: sync, then show the stored badges. */
    private static List<Badge> syncThenList() {
        // An array lets the lambda hand back the result. A null slot means the callback has not
        // run yet.
        final Object[][] list = new Object[1][];
        BadgesDao.syncBadges(params -> BadgesDao.getBadges(result -> list[0] = result));
        Idle.until(() -> list[0] != null);
        // The callback's first parameter is the list.
        return (List<Badge>) list[0][0];
    }
}
