package com.talrovik.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.dto.User;

import java.util.List;

import org.junit.Test;

public class UserDaoTest extends AppTest {

    @Test
    public void fansSyncStoresFansAndReadsBackMutuals() {
        App.signIn(2, "anna", 1002);   // boris voted anna hot
        // false picks the fans lists: [0] holds the new fans and [1] the old ones.
        Object[] fans = syncLikesThenList(false);
        List<User> newFans = (List<User>) fans[0];
        assertEquals(1, newFans.size());
        assertEquals("boris", newFans.get(0).getName());
        assertEquals(0, ((List<User>) fans[1]).size());
        // Boris counts as one new like.
        assertEquals(1, UserDao.getNewLikesCount());
        // the next sync asks only for what changed since the stored revision; boris is no mutual
        assertEquals(0, ((List<User>) syncLikesThenList(true)[0]).size());
        // The second request the server got is the second sync.
        assertTrue(server.requests.get(1), server.requests.get(1).contains("&updated="));

        // Signs in as another user within the same test.
        App.signIn(4, "clara", 1004);  // clara and dmitri voted each other hot
        Object[] mutuals = syncLikesThenList(true);
        List<User> newMutuals = (List<User>) mutuals[0];
        assertEquals(1, newMutuals.size());
        assertEquals("Dmitri Orlov", newMutuals.get(0).getFullName());
        assertTrue(newMutuals.get(0).isMutual());
        assertEquals(0, ((List<User>) mutuals[1]).size());
        assertEquals(1, UserDao.getNewMutualsCount());
        // Clara's only hot vote from Dmitri counts as a mutual, not as a new like.
        assertEquals(0, UserDao.getNewLikesCount());
    }

    @Test
    public void favoritesSyncStoresVotesAndKeepsThemWhenTheServerFails() {
        App.signIn(3, "boris", 1003);  // boris voted anna hot
        List<User> votes = syncVotesThenList();
        assertEquals(1, votes.size());
        assertEquals("Anna Berg", votes.get(0).getFullName());
        assertEquals("Berlin", votes.get(0).getCityName());
        // The age comes from the stored user.
        assertEquals(24, votes.get(0).getAge());

        // With the server down, the sync must still call back, or the wait never ends. The stored
        // votes are then shown.
        server.stop();
        assertEquals("Anna Berg", syncVotesThenList().get(0).getFullName());
    }

    /** As the fans and mutual tabs do: sync, then show the stored lists (new, old). */
    private static Object[] syncLikesThenList(final boolean mutual) {
        final Object[][] lists = new Object[1][];
        UserDao.syncLikes(() -> UserDao.getDBFansLists(mutual, params -> lists[0] = params));
        Idle.until(() -> lists[0] != null);
        return lists[0];
    }

    /** As the votes tab does. */
    private static List<User> syncVotesThenList() {
        final Object[][] list = new Object[1][];
        UserDao.syncVotes(() -> UserDao.getVotes(params -> list[0] = params));
        Idle.until(() -> list[0] != null);
        return (List<User>) list[0][0];
    }
}
