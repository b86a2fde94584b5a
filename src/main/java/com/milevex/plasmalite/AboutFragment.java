/*
 * Fills the About screen with version labels, a support code and a link label that is hidden on
 * licensed installs. Two of the values come from fixed strings in the code and the rest are read
 * through Stuff.readFromFile.
 */
package com.milevex.plasmalite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String version = "1.015";
        // Kept as a ten-digit string so that the build label below can cut it by character
        // position.
        String versionCode = Integer.toString(1802260900);

        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        TextView textview = (TextView) rootView.findViewById(R.id.about_label_pplink);
        textview.setMovementMethod(LinkMovementMethod.getInstance());

        // Only the exact text "1" (case ignored) hides the link; any other content leaves it
        // visible.
        String data = Stuff.readFromFile(".states/.licensed");
        if (data.equalsIgnoreCase("1")) {
            textview.setVisibility(View.GONE);
        }else{
            textview.setVisibility(View.VISIBLE);
        }

        String myval = Stuff.readFromFile("plx_version");
        TextView textview_label_plxversion = (TextView) rootView.findViewById(R.id.label_plxversion);
        textview_label_plxversion.setText("PlasmaCore version: "+myval);

        TextView textview_label_appversion = (TextView) rootView.findViewById(R.id.about_label_appversion);
        textview_label_appversion.setText("App version: "+version);

        TextView textview_label_appbuild = (TextView) rootView.findViewById(R.id.about_label_appbuild);
        // Prefixes "20", takes the first six characters, then an underscore, the remaining four
        // and a trailing "b"; a shorter code would make substring(0,6) throw.
        textview_label_appbuild.setText("App build: 20"+versionCode.substring(0,6)+"_"+versionCode.substring(6,versionCode.length())+"b");

        TextView textview_label_partcode = (TextView) rootView.findViewById(R.id.about_label_supportcode);
        textview_label_partcode.setText("Support code: "+Stuff.readFromFile(".states/.partcode"));

        return rootView;
    }
}
