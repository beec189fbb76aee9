/*
 * Shows an author's photo, full name and life years, plus a wiki button when the author has a wiki
 * link. The author arrives as a parcelable argument through the builder and is restored from saved
 * state after recreation. It can also be swapped later through updateAuthor, which redraws the
 * view. The wiki button sits on the toolbar when one exists, otherwise in the layout's own wiki
 * view, and tapping it opens the link with a view intent.
 */
package com.evsanex.hlscreens.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.fragments.ToolbarFragment;
import com.squareup.picasso.Picasso;

public class AuthorInfoFragment extends ToolbarFragment {

    /**
     * Used as the key for both the fragment arguments and the saved instance state.
     */
    private static final String AUTHOR = "author";

    public static AuthorInfoFragment newInstance(Author author) {
        return new Builder(author).withBack().build();
    }

    public static class Builder extends ToolbarFragment.Builder<AuthorInfoFragment> {

        private final Author author;

        public Builder(Author author) {
            this.author = author;
        }

        @Override
        protected void setupArgs(Bundle args) {
            super.setupArgs(args);
            args.putParcelable(AUTHOR, author);
        }

        @Override
        protected AuthorInfoFragment createFragment() {
            return new AuthorInfoFragment();
        }
    }

    private Author author;
    private ImageView authorIcon;
    private TextView name;
    private TextView years;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            author = getArguments().getParcelable(AUTHOR);
        }
        // Saved state is read after the arguments so that it overrides them. This keeps an author
        // set through updateAuthor across recreation.
        if (savedInstanceState != null) {
            author = savedInstanceState.getParcelable(AUTHOR);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(AUTHOR, author);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_author, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        authorIcon = (ImageView) findViewById(R.id.authorIcon);
        name = (TextView) findViewById(R.id.authorName);
        years = (TextView) findViewById(R.id.years);

        setTitle(getString(R.string.hl_author_screen_title));

        // Installs the wiki icon with a listener that does nothing. The updateUi call below then
        // replaces that action according to the current author.
        if(getToolbar()!=null) {
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {}
            };
            getToolbar().setRightButtonAction(onClickListener, R.drawable.button_hl_author_wiki_drawable);
        }

        updateUi();
    }

    private void updateUi() {
        if (author != null) {
            // Clears the previous image first so an old photo does not stay visible while Picasso
            // loads the new one.
            authorIcon.setImageBitmap(null);

            Picasso.get()
                    .load(author.getPhoto())
                    .into(authorIcon);

            name.setText(author.getFullName());
            // Joins the two years with a hyphen: a birth year of 1821 and a death year of 1881
            // display as 1821-1881.
            years.setText(author.getYearBorn() + "-" + author.getYearDead());

            // TextUtils.isEmpty treats both null and "" as empty, so either value leaves the wiki
            // button without an action.
            if (author != null && !TextUtils.isEmpty(author.getWiki())) {
                setWikiButton(wikiButtonClickListener);
            } else {
                setWikiButton(null);
            }
        } else {
            authorIcon.setImageBitmap(null);
            name.setText("");
            years.setText("");

            setWikiButton(null);
        }
    }

    private final OnClickListener wikiButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reads the wiki link at click time, so the button follows whichever author is current
            // after updateAuthor.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(author.getWiki()));
            final Bundle bundle = new Bundle();
            bundle.putBoolean("new_window", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }

    };

    /**
     * Must be called only after onViewCreated, because updateUi writes to view fields that are
     * assigned there.
     */
    public void updateAuthor(Author author) {
        this.author = author;
        updateUi();
    }

    /**
     * With a toolbar, the in-layout wiki view is hidden and the toolbar's right button carries the
     * action, even when that action is null. Without a toolbar, the in-layout view is visible only
     * when there is a listener. It becomes INVISIBLE rather than GONE, so its space in the layout
     * is kept.
     */
    private void setWikiButton(OnClickListener clickListener) {
        if(getToolbar() != null){
            findViewById(R.id.wiki).setVisibility(View.GONE);
            getToolbar().setRightButtonAction(clickListener, R.drawable.button_hl_author_wiki_drawable);
        } else {
            View v = findViewById(R.id.wiki);
            v.setVisibility(clickListener == null ? View.INVISIBLE : View.VISIBLE);
            v.setOnClickListener(clickListener);
        }
    }
}
