package com.talrovik.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydaro.connect.MobbError;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.dto.NewsEntity;

import java.util.List;

import org.junit.Test;

public class NewsDaoTest extends AppTest {

    @Test
    public void feedIsStoredAndReadBack() {
        App.signIn(4, "clara", 1004);  // dmitri, clara's mutual, got badges and into the top 100
        List<NewsEntity> news = loadThenList();
        assertEquals(6, news.size());
        NewsEntity badge = news.get(0);  // newest first
        assertEquals(NewsEntity.YOUR_MUTUAL_NEW_BADGE, (int) badge.getType());
        assertEquals(5L, (long) badge.getUser_id());
        assertEquals("Dmitri Orlov got the Top 100 badge", badge.getAlert());
        NewsEntity top = news.get(1);
        assertEquals(NewsEntity.YOUR_MUTUAL_IN_TOP_100, (int) top.getType());
        assertTrue(top.getLow_resolution(), top.getLow_resolution().endsWith("/img/dmitri1_low.png"));
        // The liked photo has one like.
        assertEquals(1, (int) top.getLikes_count());

        // the next load asks only for what changed since the stored revision, and stores nothing twice
        assertEquals(6, loadThenList().size());
        // The second request the server got is the second load.
        String load = server.requests.get(1);
        // It ends with the stored revision as digits.
        assertTrue(load, load.matches(".*&updated=\\d+"));
    }

    /** As the news list of the left menu does: load, then show the stored news. */
    private static List<NewsEntity> loadThenList() {
        final Object[][] list = new Object[1][];
        NewsDao.loadNews(new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // The stored news is read only after the load succeeds.
                NewsDao.getNews(params -> list[0] = params);
            }

            @Override
            public void onError(MobbError error) {
            }
        });
        Idle.until(() -> list[0] != null);
        return (List<NewsEntity>) list[0][0];
    }
}
