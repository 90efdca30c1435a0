/*
 * Inflates the terms text and turns three fixed character ranges of it into links, each opening a
 * web page through an ACTION_VIEW intent. The device language picks the offsets: French gets its
 * own set and every other language uses the English set, since the offsets are positions in the
 * localized string. The text view gets LinkMovementMethod so taps reach the spans.
 */
package com.pelnevex.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.BaseFragment;

import java.util.Locale;

public class LoginDisclosureFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_disclosure_fragment, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getLanguage gives the lowercase language code, so a French locale in any region takes
        // the first branch.
        String language = Locale.getDefault().getLanguage();

        SpannableString content = new SpannableString(
                getString(R.string.terms_and_conditions_contents));

        // Each span covers characters [start, end) of the resource text; for example 175 to 195
        // marks 20 characters. If a translated string is edited, these offsets stop matching its
        // wording, and an end past the text length makes setSpan throw.
        if("fr".equalsIgnoreCase(language)){
            // FR
            content.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    browse("http://www.vendor.example/portal/aboutus/terms-and-conditions/");
                }

            }, 175, 195, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            content.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    browse("http://www.vendor-ca.example/");
                }

            }, 237, 251, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            content.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    browse("http://www.vendor.example/portal/aboutus/privacy-policy/");
                }

            }, 443, 471, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{
            // default language is EN
            content.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    browse("http://www.vendor.example/portal/aboutus/terms-and-conditions/");
                }

            }, 159, 186, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            content.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    browse("http://www.vendor-ca.example/");
                }

            }, 204, 218, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            content.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    browse("http://www.vendor.example/portal/aboutus/privacy-policy/");
                }

            }, 372, 386, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }



        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        // LinkMovementMethod routes taps to the ClickableSpans. Without it the text is still
        // styled but tapping does nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(content);

    }


    /**
     * Shared by all six spans. The URL is parsed as given and handed to whatever app handles
     * ACTION_VIEW.
     */
    private void browse(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
