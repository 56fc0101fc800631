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
    static AlertDialog createAboutDialog(Context context)
    {
        String title = context.getString(R.string.about_dialog_title,
            context.getString(R.string.app_name)
        );
        // The same themed context inflates the view and builds the dialog, so the content and the
        // dialog frame share one style.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View view = View.inflate(themedContext, R.layout.about_dialog, null);
        TextView appVersion = view.findViewById(R.id.app_version);
        // Every view lookup is null-checked, so a layout that lacks a given view skips that step
        // instead of throwing; Html.fromHtml renders any markup in the formatted string.
        if(appVersion != null)
            appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version,
                getAppVersionName(context)
            )));
        TextView appDeveloper = view.findViewById(R.id.app_developer);
        if(appDeveloper != null)
        {
            // The developer line is made visible only after its text is set, and the bold tags
            // around the name are rendered by Html.fromHtml.
            appDeveloper.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by,
                "<b>Sample Studio</b>"
            )));
            appDeveloper.setVisibility(View.VISIBLE);
        }
        TextView buildVersion = view.findViewById(R.id.build_version);
        if(buildVersion != null)
            buildVersion.setText(context.getString(R.string.about_dialog_build_version,
                "4.6.2/336"
            ));
        TextView copyright = view.findViewById(R.id.copyright);
        if(copyright != null)
            copyright.setText(context.getString(R.string.about_dialog_copyright,
                "2016"
            ));
        View separator = view.findViewById(R.id.about_separator);
        if(separator != null)
            separator.setVisibility(View.VISIBLE);
        View poweredBy = view.findViewById(R.id.about_andromo);
        if(poweredBy != null)
            poweredBy.setVisibility(View.GONE);
        View poweredByLogo = view.findViewById(R.id.andromo_logo);
        if(poweredByLogo != null)
            poweredByLogo.setVisibility(View.GONE);
        View poweredByBanner = view.findViewById(R.id.andromo_banner);
        if(poweredByBanner != null)
            poweredByBanner.setVisibility(View.GONE);
        TextView customText = view.findViewById(R.id.custom_text);
        if(customText != null)
            customText.setVisibility(View.GONE);
        AnalyticsHelper.init();
        View analyticsNotice = view.findViewById(R.id.analytics_notice);
        if(analyticsNotice != null)
            analyticsNotice.setVisibility(View.GONE);
        // A null positive-button listener means OK just dismisses the dialog; the dialog is
        // created but not shown, so the caller must show it.
        return new AlertDialog.Builder(themedContext).setTitle(title).setView(view).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
    }

    /**
     * NameNotFoundException is caught and turned into "", so the version line still formats with
     * an empty version.
     */
    private static String getAppVersionName(Context context)
    {
        String versionName;
        try
        {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            versionName = "";
        }
        return versionName;
    }
}
