package com.norratia.katakancintabmbp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory
{
    /**
     * Builds the about dialog from the about_dialog layout, themed by R.style.AboutDialog. Every
     * view lookup is null-checked, so a layout without an id just skips that step.
     */
    static AlertDialog createAboutDialog(Context context)
    {
        String str = context.getString(R.string.about_dialog_title, new Object[] {
            context.getString(R.string.app_name)
        });
        ContextThemeWrapper contextthemewrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
        View view = View.inflate(contextthemewrapper, R.layout.about_dialog, null);
        TextView textview = (TextView)view.findViewById(R.id.app_version);
        if(textview != null)
            textview.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, new Object[] {
                getAppVersionName(context)
            })));
        TextView textview1 = (TextView)view.findViewById(R.id.app_developer);
        if(textview1 != null)
        {
            textview1.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, new Object[] {
                "<b>Sample Studio</b>"
            })));
            // Visibility 0 shows a view; 8, used below, hides it.
            textview1.setVisibility(0);
        }
        TextView textview2 = (TextView)view.findViewById(R.id.build_version);
        if(textview2 != null)
            textview2.setText(context.getString(R.string.about_dialog_build_version, new Object[] {
                "4.6.2/336"
            }));
        TextView textview3 = (TextView)view.findViewById(R.id.copyright);
        if(textview3 != null)
            textview3.setText(context.getString(R.string.about_dialog_copyright, new Object[] {
                "2016"
            }));
        View view1 = view.findViewById(R.id.about_separator);
        if(view1 != null)
            view1.setVisibility(0);
        // These three views are always hidden, whatever the layout's default.
        View view2 = view.findViewById(R.id.about_andromo);
        if(view2 != null)
            view2.setVisibility(8);
        View view3 = view.findViewById(R.id.andromo_logo);
        if(view3 != null)
            view3.setVisibility(8);
        View view4 = view.findViewById(R.id.andromo_banner);
        if(view4 != null)
            view4.setVisibility(8);
        TextView textview4 = (TextView)view.findViewById(R.id.custom_text);
        if(textview4 != null)
            textview4.setVisibility(8);
        AnalyticsHelper.init();
        View view5 = view.findViewById(R.id.analytics_notice);
        if(view5 != null)
            view5.setVisibility(8);
        // Built on the themed wrapper so title and button share the style. The positive button has
        // no listener, so a click only dismisses.
        return (new AlertDialog.Builder(contextthemewrapper)).setTitle(str).setView(view).setPositiveButton(0x104000a, null).setIcon(R.drawable.ic_launcher_icon).create();
    }

    /**
     * Returns the installed versionName, or "" when the package lookup throws
     * NameNotFoundException.
     */
    private static String getAppVersionName(Context context)
    {
        String str;
        try
        {
            str = context.getPackageManager().getPackageInfo(context.getPackageName(), 128).versionName;
        }
        catch(PackageManager.NameNotFoundException namenotfoundexception)
        {
            str = "";
        }
        return str;
    }
}
