package ui;

import com.elsadex.instaxshare.R;

/**
 * Layout ids.
 */
public final class LayoutIds {

    public static final int filmExchange = R.layout.activity_film_exchange;
}
