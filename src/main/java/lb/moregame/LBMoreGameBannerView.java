/*
 * Shows a list of banners as an endlessly looping horizontal carousel, with a row of page dots and
 * a small button in each banner's bottom-right corner. Three identical strips of banners sit side
 * by side, and the view keeps the visible page in the middle strip. Whenever a scroll settles in
 * the first or last strip, that outer strip moves to the other end and the scroll offset shifts by
 * one strip width, so the picture does not jump. Pages change either by a self-rescheduling timer
 * that calls showNextPage, or by a drag that stops the timer, snaps to a neighbouring page on
 * release and then restarts it. A shared status field and a 100 ms runnable, pushed back on every
 * scroll change, pick the follow-up step to run once scrolling stops.
 */
package lb.moregame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import wj.utils.R;
import wj.utils.WJUtils;

public class LBMoreGameBannerView extends HorizontalScrollView {
    /**
     * Id given to every banner's button, so a click on the banner image can find the button in the
     * same frame with findViewById.
     */
    private final static int DOWNLOAD_BUTTON_ID = 1001;
    private final static int AUTO_SCROLL_TIME = 3000;
    private final static int BANNER_SPACE = 2;//dp
    private final static int BANNER_HEIGHT = 100;//dp, only for landscape
    private final static int BANNER_DOWNLOAD_BUTTON_SIZE = 30;//dp
    /**
     * Width in px of each page including its right gap, in banner order, filled only from the
     * first strip; their sum is blockWidth.
     */
    private List<Integer> pagesWidth = new ArrayList<Integer>();
    private int pageCount;
    private int currentPageIdx;
    /**
     * Index of the dot currently drawn white; it starts at 0 to match the first dot, which
     * initBanner creates white.
     */
    private int pageBarShowingIdx;
    /**
     * Pixel width of one strip, so strip k covers [k*blockWidth, (k+1)*blockWidth) in scroll
     * coordinates; block indices come from dividing by it.
     */
    private int blockWidth;
    private LinearLayout pageBar;
    /**
     * Row holding the three strips; its child order changes as checkMoveBlock rotates them, while
     * bannerContent1..3 keep pointing at the same strip views.
     */
    private LinearLayout bannerContent;
    private LinearLayout bannerContent1;
    private LinearLayout bannerContent2;
    private LinearLayout bannerContent3;
    /**
     * Shared height of every banner, fixed by the first item created: 100 dp in landscape, or in
     * portrait the first bitmap's aspect scaled to screen width.
     */
    private int bannerHeight;
    private List<LBMoreGameData.BannerInfo> bannerInfoList;
    private LBMoreGameApkDownloadService.DownloadBinder apkServiceBinder;

    /**
     * When set, the layout listener added in initBanner scrolls to waitLayoutChangedToSetPosX
     * after the next layout and clears the flag.
     */
    private boolean isWaitLayoutChangedToSetPos = false;
    private int waitLayoutChangedToSetPosX;
    /**
     * Scroll offset when the drag began; it is compared with the settled offset to decide whether
     * to turn a page.
     */
    private int startTouchScrollX;

    /**
     * Also serves as the touch state: true means no drag is running, so the first DOWN or MOVE
     * starts one, and only an UP or CANCEL after that ends it.
     */
    private boolean isAutoScroll = false;
    /**
     * Set from release until the snap scroll finishes; onTouchEvent ignores all touches meanwhile.
     */
    private boolean isTouchScrollPaused = false;

    /**
     * Which step scrollStoppedRunnable runs when scrolling stops.
     */
    private WaitScrollStoppedStatus waitScrollStoppedStatus = WaitScrollStoppedStatus.None;
    private enum WaitScrollStoppedStatus {
        None,
        // 自动滚动中，下一页图片显示需要等滚动停止
        WaitAutoScrollStopped,
        // 用户手动滚动中，单页滚动需要等滚动停止后
        WaitTouchScrollStopped,
        // 等单页滚动完成后，做校正滚动
        WaitCorrectScrollStopped,
    }
    public LBMoreGameBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // The scroll view's single child is a horizontal row holding three identical strips, so
        // the content is three blockWidths wide.
        this.bannerContent = new LinearLayout(getContext());
        bannerContent.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(bannerContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        this.bannerContent1 = new LinearLayout(getContext());
        bannerContent1.setOrientation(LinearLayout.HORIZONTAL);
        this.bannerContent.addView(bannerContent1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        this.bannerContent2 = new LinearLayout(getContext());
        bannerContent2.setOrientation(LinearLayout.HORIZONTAL);
        this.bannerContent.addView(bannerContent2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        this.bannerContent3 = new LinearLayout(getContext());
        bannerContent3.setOrientation(LinearLayout.HORIZONTAL);
        this.bannerContent.addView(bannerContent3, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds the dot row once to this view's parent, with rules placing it bottom-centre; the parent
     * must be a ViewGroup.
     */
    private void createPageBar() {
        if(this.pageBar == null) {
            this.pageBar = new LinearLayout(getContext());
            pageBar.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            pageBar.setLayoutParams(params);

            ViewGroup parentView = (ViewGroup)getParent();
            parentView.addView(pageBar);
        }
    }

    /**
     * Gives each banner one of three bundled drawables, cycling by index (item 3 gets banner1
     * again), then builds the views; the bitmaps are set on the passed list's items, which the
     * view keeps using.
     */
    public void initBanner(List<LBMoreGameData.BannerInfo> bannerInfoList, LBMoreGameApkDownloadService.DownloadBinder serviceBinder) {
        this.bannerInfoList = bannerInfoList;
        this.apkServiceBinder = serviceBinder;
        int[] imageIds = new int[]{R.drawable.banner1, R.drawable.banner2, R.drawable.banner3};
        for(int i=0;i<bannerInfoList.size();i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), imageIds[i % imageIds.length]);
            bannerInfoList.get(i).setIconBitmap(bitmap);
        }
        initBanner();
    }

    private void initBanner() {
        // Builds only once: a call after pages exist does nothing, while an empty list leaves
        // pageCount 0 and builds nothing.
        if(pageCount != 0) {
            return;
        }
        this.pageCount = bannerInfoList.size();
        if(pageCount == 0) {
            return;
        }
        currentPageIdx = 0;
        createPageBar();
        int dotSize = WJUtils.dip2px(getContext(), 10);
        int dotMarginLeft = WJUtils.dip2px(getContext(), 2);
        int dotMarginBottom = WJUtils.dip2px(getContext(), 3);
        for(int i=0;i<bannerInfoList.size();i++) {
            LBMoreGameData.BannerInfo bannerInfo = bannerInfoList.get(i);
            // The same banner goes into all three strips, but only the isFirst call adds its width
            // to blockWidth and pagesWidth, so they measure one strip.
            bannerContent1.addView(createBannerItem(bannerInfo, i, true));
            bannerContent2.addView(createBannerItem(bannerInfo, i, false));
            bannerContent3.addView(createBannerItem(bannerInfo, i, false));

            ImageView dotImageView = new ImageView(getContext());
            dotImageView.setBackgroundColor(Color.TRANSPARENT);
            dotImageView.setImageResource(i==0 ? R.drawable.moregame_dot_white : R.drawable.moregame_dot_gray);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
            params.setMargins(dotMarginLeft, 0, 0, dotMarginBottom);
            pageBar.addView(dotImageView, params);
        }
        // Re-applies a pending scroll position after layout, because HorizontalScrollView clamps
        // scrollTo to the laid-out content width.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(isWaitLayoutChangedToSetPos) {
                    isWaitLayoutChangedToSetPos = false;
                    scrollTo(waitLayoutChangedToSetPosX, 0);
                }
            }
        });
        // 显示第一个
        int defaultX = blockWidth+getBlockPageX(0)-(WJUtils.getScreenSize().x)/2;
        // Centres page 0 of the middle strip; e.g. three 404 px pages with a 4 px gap give page
        // centre 404-202-2=200, and a 1080 px screen gives 1212+200-540=872.
        startWaitLayoutChangedToSetPos(defaultX);

        // A single page neither auto scrolls nor reacts to touch, since onTouchEvent returns false
        // when pageCount <= 1.
        if(pageCount > 1) {
            startAutoScroll();
        }
    }
    private View createBannerItem(LBMoreGameData.BannerInfo bannerInfo, int pageNo, boolean isFirst) {
        FrameLayout frameLayout = new FrameLayout(getContext());
        int bannerSpace = WJUtils.dip2px(getContext(), BANNER_SPACE);
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        frameParams.setMargins(0, 0, bannerSpace, 0);
        frameLayout.setLayoutParams(frameParams);

        Bitmap bitmap = bannerInfo.getIconBitmap();
        ImageView imageView = new ImageView(getContext());
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        int w;
        if(WJUtils.isLandscape()) {
            if(bannerHeight == 0) {
                bannerHeight = WJUtils.dip2px(getContext(), BANNER_HEIGHT);
            }
            // The width keeps the bitmap's aspect at the fixed height, e.g. a 600x300 bitmap at
            // 200 px height gives 400 px.
            w = (int)(((float)bitmap.getWidth())/bitmap.getHeight()*bannerHeight);
        } else {
            // Every banner is screen-wide and only the first bitmap's aspect sets the shared
            // height, so later bitmaps of other shapes are stretched by FIT_XY.
            w = WJUtils.getScreenSize().x;
            if(bannerHeight == 0) {
                bannerHeight = (int)(((float)bitmap.getHeight())/bitmap.getWidth()*w);
            }
        }
        imageView.setTag(pageNo);
        imageView.setOnClickListener(imageViewClickListener);
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(w, bannerHeight));

        LBMoreGameBannerDownloadButton downloadButton = new LBMoreGameBannerDownloadButton(getContext());
        downloadButton.setId(DOWNLOAD_BUTTON_ID);
        int buttonSize = WJUtils.dip2px(getContext(), BANNER_DOWNLOAD_BUTTON_SIZE);
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM|Gravity.RIGHT);
        frameLayout.addView(downloadButton, btnParams);
        downloadButton.init(bannerInfo, apkServiceBinder);

        // Stored widths include the right margin, so pages tile the strip exactly: three 400 px
        // images with a 4 px gap give 404 each and blockWidth 1212.
        w+=bannerSpace;
        if(isFirst) {
            this.blockWidth += w;
            pagesWidth.add(w);
        }

        return frameLayout;
    }
    private void startWaitLayoutChangedToSetPos(int x) {
        isWaitLayoutChangedToSetPos = true;
        waitLayoutChangedToSetPosX = x;
    }
    private void stopWaitLayoutChangedToSetPos() {
        isWaitLayoutChangedToSetPos = false;
    }
    private View.OnClickListener imageViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View imageView) {
            // Forwards a tap on the image to the button in the same frame, so the whole banner
            // acts like that button.
            ViewGroup parentView = (ViewGroup)imageView.getParent();
            LBMoreGameBannerDownloadButton btn = (LBMoreGameBannerDownloadButton) parentView.findViewById(DOWNLOAD_BUTTON_ID);
            btn.onClick(btn);
        }
    };
    public void showCurrentPage() {
        showPage(currentPageIdx);
    }
    public void showNextPage() {
        // Wraps from the last page to 0; showPage then carries on into the next strip instead of
        // scrolling back.
        int idx = currentPageIdx+1;
        if(idx >= pageCount) {
            idx = 0;
        }
        showPage(idx);
    }
    public void showPrevPage() {
        int idx = currentPageIdx-1;
        if(idx < 0) {
            idx = pageCount -1;
        }
        showPage(idx);
    }
    private int getPageIdxByScrollCurrentPos() {
        int screenWidth = WJUtils.getScreenSize().x;
        // Uses the page under the horizontal centre of the screen.
        int showingCenterX = getScrollX()+screenWidth/2;
        return getPageIdxByPos(showingCenterX);
    }
    private int getPageIdxByPos(int x) {
        int showingPageIdx = 0;
        // 第i页的图片显示在此Block里
        int showingPageX = x % blockWidth;
        int w = 0;
        // Finds the first page whose cumulative right edge passes the offset within the strip;
        // with 404 px pages, x=1700 gives 1700%1212=488, and 404<=488<808 picks page 1.
        for(int i=0;i<pageCount;i++) {
            w += pagesWidth.get(i);
            if(w > showingPageX) {
                showingPageIdx = i;
                break;
            }
        }
        return showingPageIdx;
    }
    /**
     * Returns the offset, within one strip, of the centre of a page's image; with 404 px pages and
     * a 4 px gap, page 1 gives 808-202-2=604, the middle of the image spanning 404..808.
     */
    private int getBlockPageX(int toPageIdx) {
        int toPageX = 0;
        for(int i=0;i<pageCount;i++) {
            toPageX += pagesWidth.get(i);
            if(i == toPageIdx) {
                // 要显示一页的中间
                toPageX -= pagesWidth.get(i)/2;
                break;
            }
        }
        // 减去页之间间隙的一半，校正到中间
        toPageX -= WJUtils.dip2px(getContext(), BANNER_SPACE)/2;
        return toPageX;
    }
    private int getBlockIdxByScrollCurrentPos() {
        int screenWidth = WJUtils.getScreenSize().x;
        int showingCenterX = getScrollX()+screenWidth/2;
        return getBlockIdxByPos(showingCenterX);
    }
    private int getBlockIdxByPos(int x) {
        // Gives 0, 1 or 2 while x lies inside the content.
        return x/blockWidth;
    }
    /**
     * Scrolls smoothly so the page's centre in the chosen strip sits at the screen centre; the dot
     * changes at once, and checkMoveBlock runs once the scroll settles.
     */
    public void showPage(int toPageIdx) {
        int fromPageIdx = currentPageIdx;
        currentPageIdx = toPageIdx;
        int showingBlock = getBlockIdxByScrollCurrentPos();
        int toBlock = showingBlock;
        // Moving from the last page to page 0 goes to the next strip, so that it keeps scrolling
        // right instead of rewinding through the same strip, and moving from page 0 to the last
        // page goes to the previous strip; the index wraps after strip 2 and before strip 0.
        if(toPageIdx == 0 && fromPageIdx == pageCount-1 && fromPageIdx != toPageIdx) {
            // 防止ShowLastPage后ShowFirstPage又要滚动到同一个block里
            toBlock++;
            if(toBlock >= 3) {
                toBlock = 0;
            }
        } else if(toPageIdx == pageCount-1 && fromPageIdx == 0 && fromPageIdx != toPageIdx) {
            toBlock--;
            if(toBlock < 0) {
                toBlock = 2;
            }
        }
        int toPageX = getBlockPageX(toPageIdx);
        int screenWidth = WJUtils.getScreenSize().x;

        // E.g. strip 2, page 0, blockWidth 1212 and a 1080 px screen give 2424+200-540=2084.
        int toX = blockWidth *toBlock + toPageX;
        toX -= screenWidth/2;
        smoothScrollTo(toX, 0);

        startWaitScrollStopped(WaitScrollStoppedStatus.WaitAutoScrollStopped);
        refreshPageDot();
   }
    private void refreshPageDot() {
        // Only two dots change: the old white one turns gray and the current one white.
        if(pageBarShowingIdx != currentPageIdx) {
            ImageView oldDotView = (ImageView)pageBar.getChildAt(pageBarShowingIdx);
            oldDotView.setImageResource(R.drawable.moregame_dot_gray);
            ImageView newDotView = (ImageView)pageBar.getChildAt(currentPageIdx);
            newDotView.setImageResource(R.drawable.moregame_dot_white);

            pageBarShowingIdx = currentPageIdx;
        }
    }
    /**
     * Recentres on the middle strip after a settled scroll. In strip 0 the last strip moves to the
     * front and scrollX grows by blockWidth; in strip 2 the first strip moves to the end and
     * scrollX shrinks by blockWidth. As the strips are identical, the same pixels stay on screen
     * with a full strip on each side again.
     */
    private void checkMoveBlock() {
        int blockIdx = getBlockIdxByScrollCurrentPos();
        // 显示中间block
        if(blockIdx == 1) {
            return;
        }
        int currentX = this.getScrollX();
        int newX = currentX;
        // 右侧block->移动到左边
        if(blockIdx == 0) {
            newX = currentX+ blockWidth;
            View v = bannerContent.getChildAt(2);
            // Armed around the child changes so the shifted offset is applied again after the
            // relayout that removing and adding a view requests.
            startWaitLayoutChangedToSetPos(newX);
            bannerContent.removeViewAt(2);
            startWaitLayoutChangedToSetPos(newX);
            bannerContent.addView(v, 0);
        }// 左侧block->移动到右边
        else if(blockIdx == 2) {
            newX = currentX-blockWidth;
            View v = bannerContent.getChildAt(0);
            startWaitLayoutChangedToSetPos(newX);
            bannerContent.removeViewAt(0);
            startWaitLayoutChangedToSetPos(newX);
            bannerContent.addView(v);
        }
        // The shift is also applied at once, for the frames before that layout.
        scrollTo(newX, 0);
    }

    /*------- Slide -------*/
    private Runnable scrollStoppedRunnable = new Runnable() {
        @Override
        public void run() {
            // The status is read and cleared first, so a step that starts a new wait sets its own
            // status afterwards.
            WaitScrollStoppedStatus status = waitScrollStoppedStatus;
            waitScrollStoppedStatus = WaitScrollStoppedStatus.None;

            if(status == WaitScrollStoppedStatus.WaitAutoScrollStopped) {
                // After an auto scroll only the strip rotation is needed.
                checkMoveBlock();
            } else if(status == WaitScrollStoppedStatus.WaitTouchScrollStopped) {
                int screenWidth = WJUtils.getScreenSize().x;
                int x = getScrollX();
                int subdp = WJUtils.px2dip(getContext(), getScrollX() - startTouchScrollX);
                // A drag over 30 dp moves exactly one page from where it began, whatever its
                // length; the step is half the start page plus half the neighbour, e.g.
                // 202+202=404 for 404 px pages, reaching the neighbour's centre if the drag began
                // centred.
                if (Math.abs(subdp) > 30) {
                    int startTouchScreenCenter = startTouchScrollX + screenWidth / 2;
                    int startTouchPageIdx = getPageIdxByPos(startTouchScreenCenter);
                    int subX = 0;
                    // A positive difference means the content moved left, so the next page
                    // (wrapping to 0) is the target.
                    if (subdp > 0) {
                        int newPageIdx = startTouchPageIdx + 1;
                        if (newPageIdx >= pageCount) {
                            newPageIdx = 0;
                        }
                        subX = pagesWidth.get(startTouchPageIdx) / 2 + pagesWidth.get(newPageIdx) / 2;
                    } else {
                        int newPageIdx = startTouchPageIdx - 1;
                        if(newPageIdx < 0) {
                            newPageIdx = pageCount-1;
                        }
                        subX = -(pagesWidth.get(startTouchPageIdx) / 2 + pagesWidth.get(newPageIdx) / 2);
                    }
                    x = startTouchScreenCenter + subX;
                } else {
                    // 滑动距离太小，停留在屏幕中间所在的页
                    x += screenWidth / 2;
                }

                // 刚好滚动到当前正在显示的Block中
                int block = getBlockIdxByPos(x);
                // 该位置所在页在Block内的中间X
                int pageX = getBlockPageX(getPageIdxByPos(x));

                // The target is rebuilt from x's strip and page, so it lands exactly on a page
                // centre.
                int toX = blockWidth * block + pageX;
                toX -= screenWidth / 2;
                smoothScrollTo(toX, 0);
                startWaitScrollStopped(WaitScrollStoppedStatus.WaitCorrectScrollStopped);
            } else if(status == WaitScrollStoppedStatus.WaitCorrectScrollStopped) {
                // Snap settled: the page under the centre becomes current, the timer restarts,
                // strips rotate, and only then are touches accepted again.
                currentPageIdx = getPageIdxByScrollCurrentPos();
                refreshPageDot();
                startAutoScroll();
                checkMoveBlock();
                resumeTouchScroll();
            }
        }
    };
    /**
     * onScrollChanged keeps pushing the runnable back while the offset changes, so it runs about
     * 100 ms after the last scroll movement.
     */
    private void startWaitScrollStopped(WaitScrollStoppedStatus status) {
        this.waitScrollStoppedStatus = status;
        postDelayed(scrollStoppedRunnable, 100);
    }
    private void stopWaitScrollStopped() {
        this.waitScrollStoppedStatus = WaitScrollStoppedStatus.None;
        // Drops any pending step as well as its status.
        removeCallbacks(scrollStoppedRunnable);
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(waitScrollStoppedStatus != WaitScrollStoppedStatus.None) {
            // 重新计时
            removeCallbacks(scrollStoppedRunnable);
            postDelayed(scrollStoppedRunnable, 100);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false without calling super leaves the banner undraggable while there is one
        // page or a snap is still running.
        if (pageCount <= 1 || isTouchScrollPaused) {
            return false;
        }
        // First DOWN or MOVE of a drag: the timer, any pending step and any pending layout
        // reposition are dropped so they do not fight the finger.
        if (isAutoScroll && (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE)) {
            stopAutoScroll();
            stopWaitScrollStopped();
            stopWaitLayoutChangedToSetPos();
            startTouchScrollX = getScrollX();
        } else if (!isAutoScroll && (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP)) {
            pauseTouchScroll();
            startWaitScrollStopped(WaitScrollStoppedStatus.WaitTouchScrollStopped);
        }

        // The scroll view still performs the dragging itself.
        return super.onTouchEvent(ev);
    }
    private void pauseTouchScroll() {
        isTouchScrollPaused = true;
    }
    private void resumeTouchScroll() {
        isTouchScrollPaused = false;
    }
    private void startAutoScroll() {
        if(!isAutoScroll) {
            this.postDelayed(autoScrollRunnable, AUTO_SCROLL_TIME);
            isAutoScroll = true;
        }
    }
    private void stopAutoScroll() {
        this.removeCallbacks(autoScrollRunnable);
        isAutoScroll = false;
    }

    /** The auto scroll runs only while the banner is attached, so a detached one is let go. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-posting is needed because onDetachedFromWindow removes the callback while
        // isAutoScroll stays true; stopping first keeps startAutoScroll from skipping.
        if(isAutoScroll) {
            stopAutoScroll();
            startAutoScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // isAutoScroll is left set, so attaching again restarts the timer.
        removeCallbacks(autoScrollRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public void fling(int velocityX) {
        // Passing zero velocity removes momentum on release, so the snap works from where the
        // finger left the content.
        super.fling(0);
    }

    /**
     * Advances one page every AUTO_SCROLL_TIME ms and reschedules itself until stopAutoScroll or a
     * detach removes it.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            showNextPage();
            LBMoreGameBannerView.this.postDelayed(autoScrollRunnable, AUTO_SCROLL_TIME);
        }
    };
}
