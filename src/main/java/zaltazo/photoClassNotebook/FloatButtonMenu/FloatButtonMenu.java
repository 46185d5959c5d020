/*
 * A floating action menu: one main button slides a column of sub buttons up and back, taken from a
 * layout named in an XML attribute. After inflating, the view tree is flattened and each
 * FloatingActionButton is sorted by its tag. A tag of "0" marks the main button, "-1" marks
 * buttons that can be clicked but never slide, and any other tag marks a sliding button. The main
 * button toggles expand and collapse through the shared expanded flag, and a tapped sub button
 * reports its id to the listener and collapses the menu. setMainMenu moves the main role to
 * another button, and setVisibility passes visibility on to the buttons.
 */
package zaltazo.photoClassNotebook.FloatButtonMenu;

import zaltazo.photoClassNotebook.R;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FloatButtonMenu extends RelativeLayout {
    
    private Context context;
    
    private LayoutInflater inflater;
    
    private View menuView;

    private FloatingActionButton mainButton;
    private int layoutId = 0;

    /**
     * Null until setFloatButtonsOnClickListener is called; while it is null, taps on sub buttons
     * neither report nor collapse.
     */
    private FloatButtonClickListener floatButtonsListener = null;

    private Boolean expanded = false;

    /**
     * Holds only the sliding buttons; allSubButtons also holds the fixed "-1" ones and serves
     * clicks and visibility.
     */
    private final List<FloatingActionButton> subButtons = new ArrayList<>();
    private final List<FloatingActionButton> allSubButtons = new ArrayList<>();
    
    public FloatButtonMenu(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        bringToFront();
        
        // get layout name
        TypedArray mTypedArray = context.obtainStyledAttributes(attributeSet, R.styleable.FloatButtonMenu);

        // Attribute 0 holds a path to the layout file and only its base name is used, so
        // "res/layout/my_menu.xml" resolves the layout "my_menu". The name must contain a dot, or
        // substring gets -1 and throws.
        String fullPath = mTypedArray.getString(0);
        File myFile = new File(fullPath);
        String layoutFileName = myFile.getName();
        layoutFileName = layoutFileName.substring(0, layoutFileName.lastIndexOf("."));
        layoutId = context.getResources().getIdentifier(layoutFileName, "layout", context.getPackageName());

        // инфлейт Layout из xml
        menuView = inflater.inflate(isInEditMode() ? R.layout.floatbuttons_menu_color_selector : layoutId, this, true);

        // The layout must contain a FloatingActionButton tagged "0", or mainButton stays null and
        // the next statement throws.
        collectButtons(menuView);

        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (! expanded) {
                    expandMenu();
                } else {
                    collapseMenu();
                }
            }
        });

        setSubButtonListeners();

        // hide at initialization
        collapseMenu();

        mTypedArray.recycle();

        // Plays the slide-in only when the menu is not set to gone.
        if (getVisibility() != GONE) {
            animateAppear();
        }
    }

    private void animateAppear() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.appear_from_bottom);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setFillBefore(false);
        startAnimation(animation);
    }


    /**
     * Rebuilds both lists from scratch, so it can run again after tags change. Views that are not
     * FloatingActionButtons are skipped, including the parent groups that findChildButtons adds.
     */
    private void collectButtons(View v) {
        ArrayList childViews =  findChildButtons(v);
        allSubButtons.clear();
        subButtons.clear();
        for (int i =0; i < childViews.size(); i++) {
            View item = (View) childViews.get(i);
            if (item instanceof FloatingActionButton) {
                Object tag = item.getTag();
                String viewName = tag == null ? "" : tag.toString();
                if (viewName.equals("0")) {
                    mainButton = (FloatingActionButton) item;
                    item.bringToFront();
                }   else {
                    allSubButtons.add((FloatingActionButton) item);
                    if (! viewName.equals("-1"))
                    subButtons.add((FloatingActionButton) item);
                }
            }
        }
    }



    /**
     * Flattens the tree depth-first into a list with repeats: each child is preceded by its parent
     * group, and a child tagged "-1" is added without descending into it. For a group G holding
     * button A and a "-1" button B the result is G, A, G, B. A view that is not a group returns
     * just itself.
     */
    private ArrayList findChildButtons(View v) {
        if (! (v instanceof ViewGroup)) {
            ArrayList single = new ArrayList();
            single.add(v);
            return single;
        }
        ArrayList result = new ArrayList();
        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);

            ArrayList listChild = new ArrayList();
            listChild.add(v);

            Object tag = child.getTag();
            String viewName = tag == null ? "" : tag.toString();
            if (! viewName.equals("-1")) {
                listChild.addAll(findChildButtons(child));
            } else {
                listChild.add(child);
            }

            result.addAll(listChild);
        }
        return result;
    }

    private void setSubButtonListeners() {
        for (int i = 0; i < allSubButtons.size(); i++) {
            final FloatingActionButton subButton = allSubButtons.get(i);
            subButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (floatButtonsListener != null) {
                        floatButtonsListener.onFloatButtonClick(subButton.getId());
                        collapseMenu();
                    }
                }
            });
        }
    }    

    private void expandMenu() {
        expanded = true;

        // Offsets stack upward: the first sliding button moves 1.1 main-button widths, and each
        // next one adds 1.1 of its own width. With 56-pixel buttons they land at -61.6 and -123.2.
        Float deltaY = mainButton.getWidth() * 1.1f;
        for (int i = 0; i < subButtons.size(); i++) {
            FloatingActionButton button = subButtons.get(i);
            button.setVisibility(View.VISIBLE);
            // Drops the listener left by collapseMenu, which would otherwise hide this button when
            // the expand animation ends.
            button.animate().setListener(null);
            button.animate().translationY(-deltaY);
            deltaY+=subButtons.get(i).getWidth()*1.1f;
        }
    }

    public void collapseMenu() {
        expanded = false;
        for (int i = 0; i < subButtons.size(); i++) {
            final int position = i;
            subButtons.get(i).animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The button is hidden only after it slides back to rest; fixed "-1" buttons
                    // are never hidden here.
                    subButtons.get(position).setVisibility(View.INVISIBLE);

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }
                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            subButtons.get(i).animate().translationY(0f);
        }
    }

    public void setFloatButtonsOnClickListener(FloatButtonClickListener listener) {
        floatButtonsListener = listener;
    }

    /**
     * Moves the "0" tag from the current main button to the view with this id and re-sorts the
     * buttons. The old main button becomes a sliding sub button, and the new one is shown even if a
     * collapse had hidden it. The id must belong to a FloatingActionButton.
     */
    public void setMainMenu(int id) {
        collapseMenu();
        mainButton.setTag("");
        mainButton.setOnClickListener(null);
        ImageButton button = (FloatingActionButton) menuView.findViewById(id);
        if (button != null) button.setTag("0");
        if (menuView != null) {
            collectButtons(menuView);
            mainButton.setVisibility(View.VISIBLE);
            mainButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!expanded) {
                        expandMenu();
                    } else {
                        collapseMenu();
                    }
                }
            });
            setSubButtonListeners();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Showing the menu makes every sub button visible and replays the slide-in. The collapse
        // that follows hides the sliding ones again once they settle, so only the main and fixed
        // buttons stay shown.
        for (int i = 0; i<allSubButtons.size(); i++) {
            FloatingActionButton button = allSubButtons.get(i);
            if (button != null) {
                button.setVisibility(visibility);
            }
        }
        if (mainButton != null) mainButton.setVisibility(visibility);
        if (visibility == VISIBLE) animateAppear();
        collapseMenu();
    }
}
