package com.sytetix.android.ui.widgets;

import com.sytetix.android.ui.widgets.SlidingBanner.SlidingBannerState;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Manages the positioning of multiple {@link SlidingBanner}.  This solves the problems of locating
 * each banner at vertical position so none will overlap
 *
 * @see SlidingBanner
 *
 */
public class BannerCoordinator implements SlidingBanner.SlidingBannerEvents {
    /**
     * Show delay given to the first adjusted banner; each following banner gets a slightly longer one
     */
    private static final int SHOW_DELAY = 333;

    /**
     * Maps slot to banner, sorted ascending so lower slots sit higher on screen. Slot numbers may
     * be negative and need not be contiguous.
     */
    private NavigableMap<Integer, SlidingBanner> banners;
    private Map<SlidingBanner, Integer> slots;
    /**
     * Banners that keep their place in the stack even while hidden.
     */
    private Set<SlidingBanner> reservedSlots;

    /**
     * default constructor - create data caches
     */
    public BannerCoordinator() {
        banners = new TreeMap<Integer, SlidingBanner>();
        slots = new HashMap<SlidingBanner, Integer>();
        reservedSlots = new HashSet<SlidingBanner>();
    }

    /**
     * Register the banner at the slot position, moving it if it was already registered.
     * @param banner
     * @param slot lower slots are placed above higher ones
     */
    public void registerBanner(SlidingBanner banner, int slot) {
        // A banner holds only one slot, so its old entry is removed first. Putting onto an
        // occupied slot drops the previous banner from the map.
        if (banners.containsValue(banner)) {
            Integer key = null;
            for (Entry<Integer, SlidingBanner> entry : banners.entrySet()) {
                if (entry.getValue() == banner) {
                    key = entry.getKey();
                    break;
                }
            }
            banners.remove(key);
        }
        banners.put(slot, banner);
        banner.addEventListener(this);
    }

    /**
     * Register the banner one slot above the current top banner, or at slot 0 if there is none
     * @param banner
     */
    public void registerBannerTop(SlidingBanner banner) {
        // For example, a top slot of 0 gives the new banner slot -1. A banner already on top is
        // left alone.
        Entry<Integer, SlidingBanner> first = banners.firstEntry();
        if (first == null) {
            registerBanner(banner, 0);
        } else if (first.getValue() != banner) {
            registerBanner(banner, first.getKey() - 1);
        }
    }

    /**
     * Register the banner one slot below the current bottom banner, or at slot 0 if there is none
     *
     * @param banner
     */
    public void registerBannerBottom(SlidingBanner banner) {
        Entry<Integer, SlidingBanner> last = banners.lastEntry();
        if (last == null) {
            registerBanner(banner, 0);
        } else if (last.getValue() != banner) {
            // For example, a bottom slot of 3 gives slot 4. A banner already at the bottom is left
            // alone.
            registerBanner(banner, last.getKey() + 1);
        }
    }

    /**
     * Show the banner at the correct position.  This might also move other banners to maintain
     * order.
     * @param banner
     */
    public void showBanner(SlidingBanner banner) {
        // Unregistered banners are ignored.
        if (banners.containsValue(banner)) {
            // Other banners are repositioned before this one shows, so room is made for it.
            adjustBanners(getBannersToAdjust(banner));
            banner.show();
        }
    }

    /**
     * Position the given banners one below another.
     * @param entries must be sorted in order of location to set
     */
    private void adjustBanners(List<Entry<Integer, SlidingBanner>> entries) {
        // Position comes from the index in the list, not the slot, so gaps in slot numbers leave
        // no gaps on screen. With banners 60 high, the y values are 0, 60, 120 and the delays 333,
        // 338, 343.
        int index = 0;
        int showDelay = SHOW_DELAY;
        for (Entry<Integer, SlidingBanner> entry : entries) {
            SlidingBanner banner = entry.getValue();
            int yPos = calculateFinalY(banner, index);
            int currentEndYPos = banner.getFinalY();
            banner.setFinalY(yPos);
            banner.setShowDelay(showDelay);
            switch (banner.getState()) {
                case WAITING_SHOW_DELAY:
                case SHOWING:
                case ANIMATING_SHOWING:
                    // Only banners showing or about to show are re-animated, and only when their
                    // target moved. Others keep the new target for their next show.
                    if (currentEndYPos != yPos) {
                        banner.show(true);
                    }
                    break;
                //ignore all other states
            }
            index++;
            showDelay += 5;
        }
    }

    /**
     * Get a list of all banners that needs to be adjusted called when showing at location
     * @param bannerShowing banner that will be showing
     * @return list of banners to make sure to be positioned properly
     */
    private List<Entry<Integer, SlidingBanner>> getBannersToAdjust(SlidingBanner bannerShowing) {
        // Includes the banner being shown and reserved banners, whatever their state, plus any
        // other banner not hidden or hiding. A hiding banner's space goes to the rest.
        List<Entry<Integer, SlidingBanner>> output = new ArrayList<Entry<Integer, SlidingBanner>>();
        //get ordered set of all banners that need to be shifted
        for (Integer key : banners.navigableKeySet()) {
            SlidingBanner banner = banners.get(key);
            if (banner == bannerShowing || reservedSlots.contains(banner)) {
                output.add(new AbstractMap.SimpleEntry(key, banner));
            } else {
                if (banner.getState() != SlidingBannerState.HIDDEN
                        && banner.getState() != SlidingBannerState.ANIMATING_HIDING) {
                    output.add(new AbstractMap.SimpleEntry(key, banner));
                }
            }
        }

        Collections.sort(output, new Comparator<Entry<Integer, SlidingBanner>>() {
            @Override
            public int compare(Entry<Integer, SlidingBanner> integerSlidingBannerEntry, Entry<Integer, SlidingBanner> integerSlidingBannerEntry2) {
                return integerSlidingBannerEntry.getKey().compareTo(integerSlidingBannerEntry2.getKey());
            }
        });
        return output;
    }

    /**
     * calculate the final y coordinate of the banner
     * @param banner banner to be calculated
     * @param index the index from top or bottom
     * @return
     */
    private int calculateFinalY(SlidingBanner banner, int index) {
        // Uses each banner's own height, so even spacing needs equal heights. For example, index 2
        // at height 60 gives 120.
        return (int)(index * banner.getBannerHeight());
    }

    /**
     * Hide a banner; the other banners are adjusted once it starts hiding
     * @param banner
     */
    public void hideBanner(SlidingBanner banner) {
        if (banners.containsValue(banner)) {
            banner.hide();
        }
    }

    /**
     * Reset all registered banners.
     */
    public void resetBanners() {
        // Registrations stay; only each banner's own state is reset.
        for (SlidingBanner banner : banners.values()) {
            banner.reset();
        }
    }


    @Override
    public void onStateChange(SlidingBanner source, SlidingBannerState oldState,
            SlidingBannerState newState) {
        if (newState == SlidingBannerState.ANIMATING_HIDING) {
            // Runs when a banner starts hiding. With null, only reserved and still-visible banners
            // are placed, which closes the gap.
            adjustBanners(getBannersToAdjust(null));
        }
    }

    /**
     * keep the banner's slot taken even while the banner is hidden
     * @param banner
     */
    public void reserveBannerSlot(SlidingBanner banner) {
        // A null banner is ignored.
        if (banner != null) {
            reservedSlots.add(banner);
        }
    }

    /**
     * make available banner slot again
     * @param banner
     */
    public void clearSlotReservation(SlidingBanner banner) {
        if (banner != null) {
            reservedSlots.remove(banner);
        }
    }
}
