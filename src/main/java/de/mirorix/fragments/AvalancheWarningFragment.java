/*
 * Shows an avalanche report for the region ids passed in the host activity's intent.
 * onActivityCreated fetches the regions through the API singleton and drops those without a valid
 * report. It then shows the single remaining region, offers a chooser dialog when there are
 * several, or finishes the activity when none remain. show fills the header, the danger triangles
 * and a five-day history web view on the views cached in onCreateView, so onCreateView must run
 * first. The static layout helpers also back getDangersLayoutAsBase64, which draws the same danger
 * layout off screen into a Base64 PNG string with exposition icons hidden.
 */
package de.mirorix.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.images.ImageUtils;
import de.mirorix.objects.AvalancheReport;
import de.mirorix.objects.AvalancheReport.Danger;
import de.mirorix.objects.AvalancheReport.Region;
import de.mirorix.objects.Meta;
import de.mirorix.utils.AssetUtils;
import de.mirorix.views.AvalancheWarningTriangleView;
import de.mirorix.views.Separator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sourceforge.jtpl.Template;

public class AvalancheWarningFragment extends Fragment {

    /**
     * Intent extra holding a String array of region ids; it is read from the host activity's
     * intent, not from the fragment arguments.
     */
    public static final String KEY_AVALANCHE_REGION_IDS = "key_avalanche_regions";
    private LinearLayout mLayoutRoot;
    private TextView mTextViewDate;
    private TextView mTextViewTitle;
    private TextView mTextViewSource;
    private TextView mTextViewHighlights;
    private TextView mTextViewAvalancheDanger;
    private TextView mTextViewAvalancheDangerLabel;
    private TextView mTextViewSnowpackStructure;
    private TextView mTextViewSnowpackStructureLabel;
    private TextView mTextViewTrend;
    private TextView mTextViewTrendLabel;
    private TextView mTextViewDangersKey;
    private LinearLayout mLayoutDangers;
    private Separator mSeparatorHistory;
    private FrameLayout mFrameLayoutHistory;
    private WebView mWebViewHistory;
    /**
     * Region chooser; it is only created when more than one valid region exists, and is kept so
     * onStop can cancel it.
     */
    private AlertDialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_avalanche_warning, container, false);

        mLayoutRoot = (LinearLayout) view.findViewById(R.id.fragment_avalanche_warning_layout_root);
        mTextViewDate = (TextView) view.findViewById(R.id.fragment_avalanche_warning_textview_date);
        mTextViewTitle = (TextView) view.findViewById(R.id.fragment_avalanche_warning_textview_title);
        mTextViewSource = (TextView) view.findViewById(R.id.fragment_avalanche_warning_textview_source);
        mLayoutDangers = (LinearLayout) view.findViewById(R.id.fragment_avalanche_warning_dangers_layout);
        mTextViewHighlights = (TextView) view.findViewById(R.id.fragment_avalanche_warning_danger_textview_highlights);
        mTextViewAvalancheDangerLabel = (TextView) view.findViewById(R.id.fragment_avalanche_warning_danger_textview_avalanche_danger_label);
        mTextViewAvalancheDanger = (TextView) view.findViewById(R.id.fragment_avalanche_warning_danger_textview_avalanche_danger);
        mTextViewSnowpackStructureLabel = (TextView) view.findViewById(R.id.fragment_avalanche_warning_danger_textview_snowpack_structure_label);
        mTextViewSnowpackStructure = (TextView) view.findViewById(R.id.fragment_avalanche_warning_danger_textview_snowpack_structure);
        mTextViewTrendLabel = (TextView) view.findViewById(R.id.fragment_avalanche_warning_danger_textview_trend_label);
        mTextViewTrend = (TextView) view.findViewById(R.id.fragment_avalanche_warning_danger_textview_trend);
        mSeparatorHistory = (Separator) view.findViewById(R.id.fragment_avalanche_warning_history_separator);
        mFrameLayoutHistory = (FrameLayout) view.findViewById(R.id.fragment_avalanche_warning_history_layout);
        mWebViewHistory = (WebView) view.findViewById(R.id.fragment_avalanche_warning_history_webview);

        mTextViewDangersKey = (TextView) view.findViewById(R.id.fragment_avalanche_warning_key_textview_expostion);
        // Builds the legend icon by stacking the blank star under the nn star, since later layers
        // of a LayerDrawable draw on top of earlier ones; it is placed left of the key text at its
        // intrinsic size.
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{
                getResources().getDrawable(R.drawable.exposition_star_blanko),
                getResources().getDrawable(R.drawable.exposition_star_nn)});
        mTextViewDangersKey.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle instanceState) {
        super.onActivityCreated(instanceState);

        // May be null when the extra is absent; it is passed on to the API unchanged.
        final String[] avalancheRegionIds = getActivity().getIntent().getStringArrayExtra(KEY_AVALANCHE_REGION_IDS);

        final List<Region> avalancheRegions = OAApiV1.instance(getActivity()).getAvalancheReport(false, avalancheRegionIds);
        // The API result may be null, so filtering and the size checks below both guard against
        // it.
        if (avalancheRegions != null) {
            // Remove regions without a valid report
            Iterator<Region> iterator = avalancheRegions.iterator();
            while (iterator.hasNext()) {
                Region avalancheRegion = iterator.next();
                if (!avalancheRegion.hasValidReport()) {
                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that list.remove inside the loop would cause; the returned list must be
                    // mutable for this to work.
                    iterator.remove();
                }
            }
        }

        // Present warnings to user or close fragment if no valid warnings are present.
        if (avalancheRegions != null && avalancheRegions.size() > 0) {
            // A single region is shown directly, without asking the user.
            if (avalancheRegions.size() == 1) {
                show(avalancheRegions.get(0));
            } else {
                // The names array runs parallel to the list, so the dialog's item index maps
                // straight back to a region; with regions A, B, C, tapping the second item gives
                // which = 1 and shows B.
                String[] regionNames = new String[avalancheRegions.size()];
                for (int i = 0; i < regionNames.length; i++) {
                    regionNames[i] = avalancheRegions.get(i).getName();
                }
                mDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.Region_waehlen).setItems(regionNames,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                show(avalancheRegions.get(which));
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the chooser leaves nothing to show, so the activity ends;
                        // because onStop cancels an open chooser, leaving the screen while it is
                        // up also ends the activity.
                        getActivity().finish();
                    }
                }).show();
            }
        } else {
            getActivity().finish();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDialog != null && mDialog.isShowing()) {
            // cancel is used rather than dismiss so that the cancel listener above runs.
            mDialog.cancel();
        }
    }

    /**
     * Entry point for a chosen region; the fill order is header, dangers, history, and all three
     * write into views cached in onCreateView.
     */
    private void show(Region region) {
        if (region != null) {
            // The root becomes visible only on this path; every other path finishes the activity
            // instead.
            mLayoutRoot.setVisibility(View.VISIBLE);
            fillHeader(region);
            fillDangers(region);
            fillHistory(region);
        } else {
            getActivity().finish();
        }
    }

    private void fillHeader(Region avalancheRegion) {
        // Pattern gives the full weekday name, a two-digit day, the full month name and a
        // four-digit year in the device locale.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy", Locale.getDefault());
        mTextViewDate.setText(getString(R.string.Aktualisiert_am) + " " + dateTimeFormat.format(avalancheRegion.getReport().getValidFromMillis()));
        mTextViewTitle.setText(getString(R.string.Lawinenlage) + " " + avalancheRegion.getName());
        // append keeps the label text already in the view and adds ": " followed by the source,
        // the author or a no-information string.
        mTextViewSource.append(": ");
        if (avalancheRegion.getReport() != null && avalancheRegion.getReport().getMeta() != null) {
            final Meta meta = avalancheRegion.getReport().getMeta();
            // The author is only added when a source name exists; a report with an author but no
            // source name shows the no-information string.
            if (meta.getSource() != null && meta.getSource().getName() != null) {
                mTextViewSource.append(meta.getSource().getName());
                if (meta.getAuthor() != null) {
                    mTextViewSource.append(", " + getString(R.string.Autor) + ": " + meta.getAuthor());
                }
            } else {
                mTextViewSource.append(getString(R.string.Keine_Angabe));
            }
        } else {
            mTextViewSource.append(getString(R.string.Keine_Angabe));
        }
    }

    private void fillDangers(Region avalancheRegion) {
        // The triangle layout is filled first and independently of whether the report has text
        // details.
        fillAvalancheDangersLayout(getActivity(), mLayoutDangers, avalancheRegion, false);
        if (avalancheRegion.getReport() == null || avalancheRegion.getReport().getDetails() == null) {
            // Without details only the highlights and snowpack views are hidden; the danger and
            // trend views are left as they are.
            mTextViewHighlights.setVisibility(View.GONE);
            mTextViewSnowpackStructure.setVisibility(View.GONE);
        } else {
            AvalancheReport.Details details = avalancheRegion.getReport().getDetails();
            String highlights = details.getHighlights();
            if (highlights != null) {
                // Highlights are set as plain text, while the other three sections are parsed as
                // HTML with Html.fromHtml.
                mTextViewHighlights.setText(highlights);
            } else {
                mTextViewHighlights.setVisibility(View.GONE);
            }

            String avalancheDanger = details.getAvalancheDanger();
            // Danger and trend are hidden when null or empty, but snowpack below only when null,
            // so an empty snowpack string leaves its label showing over an empty text.
            if (avalancheDanger != null && avalancheDanger.length() > 0) {
                mTextViewAvalancheDanger.append(Html.fromHtml(avalancheDanger));
            } else {
                mTextViewAvalancheDangerLabel.setVisibility(View.GONE);
                mTextViewAvalancheDanger.setVisibility(View.GONE);
            }

            String snowpackStructure = details.getSnowpackStructure();
            if (snowpackStructure != null) {
                mTextViewSnowpackStructure.setText(Html.fromHtml(snowpackStructure));
            } else {
                mTextViewSnowpackStructureLabel.setVisibility(View.GONE);
                mTextViewSnowpackStructure.setVisibility(View.GONE);
            }

            String trend = details.getTrend();
            if (trend != null && trend.length() > 0) {
                mTextViewTrend.append(Html.fromHtml(trend));
            } else {
                mTextViewTrendLabel.setVisibility(View.GONE);
                mTextViewTrend.setVisibility(View.GONE);
            }
        }
    }

    private void fillHistory(Region avalancheRegion) {
        if (avalancheRegion.getReport() != null && avalancheRegion.getReport().getHistory() != null) {
            // Range covers today and the four days before it, matching the five history entries
            // filled below.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MMMM.yyyy", Locale.getDefault());
            long now = System.currentTimeMillis();
            mSeparatorHistory.setText(getString(R.string.Rueckblick) + " " + dateFormat.format(new Date(now - TimeUnit.DAYS.toMillis(4))) + " - "
                    + dateFormat.format(new Date(now)));

            // The asset template carries placeholders history_0_day through history_4_level that
            // the loop assigns.
            Template template = AssetUtils.loadTemplate(getActivity(), "avalancheReportHistoryTemplate.html");
            // "EE" yields the abbreviated weekday name in the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.getDefault());
            // The loop reads five entries, so this array must hold at least five levels or an
            // ArrayIndexOutOfBoundsException is thrown.
            String[] historyLevels = avalancheRegion.getReport().getHistoryStringArray();
            // Entry 0 is today and each step moves back one day: i = 0 is today, i = 1 yesterday,
            // up to i = 4 for four days ago.
            for (int i = 0; i < 5; i++) {
                template.assign("history_" + i + "_day", sdf.format(new Date(now)));
                template.assign("history_" + i + "_level", historyLevels[i]);
                now -= TimeUnit.DAYS.toMillis(1);
            }

            // The rendered template is handed to the web view as an HTML string rather than loaded
            // from a URL.
            mWebViewHistory.loadData(template.out(), "text/html", "UTF-8");
        } else {
            // Without history both the separator title and the web view frame are removed from the
            // layout.
            mSeparatorHistory.setVisibility(View.GONE);
            mFrameLayoutHistory.setVisibility(View.GONE);
        }
    }

    /**
     * Configures one triangle and its exposition icon from one list of dangers; the two-danger
     * branch needs both of the first two levels above -1, otherwise only the first entry is used.
     * Example: levels [2, -1] take the one-danger branch and show 2. An empty list changes
     * nothing.
     */
    private static void applyDangersAndExposition(Context context, List<Danger> dangers, AvalancheWarningTriangleView triangleView, ImageView
            expositionView, boolean showExpositions) {
        if (dangers.size() > 1 && dangers.get(0).getDangerLevel() > -1 && dangers.get(1).getDangerLevel() > -1) {  // two dangers split by
            // elevation
            AvalancheReport.Danger danger1 = dangers.get(0);
            AvalancheReport.Danger danger2 = dangers.get(1);
            // A missing elevation counts as a begin of 0.
            int beginElevation1 = 0;
            int beginElevation2 = 0;

            if (danger1.getElevation() != null) {
                beginElevation1 = danger1.getElevation().getBegin();
            }
            if (danger2.getElevation() != null) {
                beginElevation2 = danger2.getElevation().getBegin();
            }
            // With no begin elevation on either danger, the split has no height label and the data
            // order is kept.
            if (beginElevation1 == 0 && beginElevation2 == 0) {
                triangleView.setMode(AvalancheWarningTriangleView.Mode.SPLIT);
            } else {
                // After the optional swap, the main part holds the band with the lower begin and
                // the label is always the higher begin. Example: begins 2000 and 0 swap, so main
                // shows the 0 band, secondary the 2000 band, and the text reads "2000 m".
                triangleView.setMode(AvalancheWarningTriangleView.Mode.SPLIT_TEXT_LEFT);
                // don't change order of data if elevation is unknown
                if (beginElevation1 > beginElevation2) {
                    // swap
                    danger1 = dangers.get(1);
                    danger2 = dangers.get(0);
                    triangleView.setAdditionalText(beginElevation1 + " m");
                } else {
                    triangleView.setAdditionalText(beginElevation2 + " m");
                }
            }
            triangleView.setMainText(getStringForDangerLevel(danger1.getDangerLevel()));
            triangleView.setMainColor(getColorForDangerLevel(context, danger1.getDangerLevel()));
            triangleView.setSecondaryText(getStringForDangerLevel(danger2.getDangerLevel()));
            triangleView.setSecondaryColor(getColorForDangerLevel(context, danger2.getDangerLevel()));

            // When expositions are off, as in the Base64 rendering, the icon is always hidden.
            if (showExpositions) {
                // ensure that there is an expostion icon, prefer danger1 if available.
                Drawable expostionDrawable = danger1.getExpositionDrawable(context);
                if (expostionDrawable == null) {
                    expostionDrawable = danger2.getExpositionDrawable(context);
                }
                if (expostionDrawable == null) {
                    expositionView.setVisibility(View.GONE);
                } else {
                    expositionView.setImageDrawable(expostionDrawable);
                }
            } else {
                expositionView.setVisibility(View.GONE);
            }
        } else if (dangers.size() > 0) {
            // one danger
            AvalancheReport.Danger danger1 = dangers.get(0);
            // The begin elevation is tested first, so a danger with both begin and end set is
            // drawn bottom up. Example: begin 1800 at level 3 gives "1800 m", secondary "3" and
            // main "?" in the unknown colour.
            if (danger1.getElevation() != null && danger1.getElevation().getBegin() != 0) {
                // split view from elevation bottom up
                triangleView.setMode(AvalancheWarningTriangleView.Mode.SPLIT_TEXT_LEFT);
                triangleView.setAdditionalText((danger1.getElevation().getBegin()) + " m");
                triangleView.setSecondaryText(getStringForDangerLevel(danger1.getDangerLevel()));
                triangleView.setSecondaryColor(getColorForDangerLevel(context, danger1.getDangerLevel()));
                triangleView.setMainText(getStringForDangerLevel(-1));
                triangleView.setMainColor(getColorForDangerLevel(context, -1));
            } else if (danger1.getElevation() != null && danger1.getElevation().getEnd() != 0) {
                // split view from elevation top down
                triangleView.setMode(AvalancheWarningTriangleView.Mode.SPLIT_TEXT_LEFT);
                triangleView.setAdditionalText((danger1.getElevation().getEnd()) + " m");
                triangleView.setMainText(getStringForDangerLevel(danger1.getDangerLevel()));
                triangleView.setMainColor(getColorForDangerLevel(context, danger1.getDangerLevel()));
                triangleView.setSecondaryText(getStringForDangerLevel(-1));
                triangleView.setSecondaryColor(getColorForDangerLevel(context, -1));
            } else {
                // one full view without elevation
                triangleView.setMode(AvalancheWarningTriangleView.Mode.SINGLE);
                triangleView.setMainText(getStringForDangerLevel(danger1.getDangerLevel()));
                triangleView.setMainColor(getColorForDangerLevel(context, danger1.getDangerLevel()));
            }
            if (showExpositions) {
                Drawable expositionDrawable = danger1.getExpositionDrawable(context);
                if (expositionDrawable == null) {
                    expositionView.setVisibility(View.GONE);
                } else {
                    expositionView.setImageDrawable(expositionDrawable);
                }
            } else {
                expositionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps levels 0 to 5 to their colour resources; every other value, including the -1 used for
     * unknown parts, gets the unknown colour.
     */
    private static int getColorForDangerLevel(Context context, int level) {
        int fillColor;
        switch (level) {
            case 1:
                fillColor = context.getResources().getColor(R.color.avalance_warning_1);
                break;
            case 2:
                fillColor = context.getResources().getColor(R.color.avalance_warning_2);
                break;
            case 3:
                fillColor = context.getResources().getColor(R.color.avalance_warning_3);
                break;
            case 4:
                fillColor = context.getResources().getColor(R.color.avalance_warning_4);
                break;
            case 5:
                fillColor = context.getResources().getColor(R.color.avalance_warning_5);
                break;
            case 0:
                fillColor = context.getResources().getColor(R.color.avalance_warning_0);
                break;
            default:
                fillColor = context.getResources().getColor(R.color.avalance_warning_unknown);
                break;
        }
        return fillColor;
    }

    private static String getStringForDangerLevel(int level) {
        // Levels outside 0 to 5 render as "?": -1 gives "?", while 3 gives "3".
        return (level < 0 || level > 5) ? "?" : Integer.toString(level);
    }

    @SuppressLint("InflateParams")
    public static String getDangersLayoutAsBase64(Context context, int width, int height, AvalancheReport.Region aRegion) {
        // Inflating without a parent means no parent layout params apply, which the lint
        // suppression above accepts.
        LinearLayout aLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_avalanche_morning_afternoon, null);
        // Passing true hides the exposition icons and shrinks the morning and afternoon labels to
        // 10 dip.
        fillAvalancheDangersLayout(context, aLayout, aRegion, true);
        aLayout.setDrawingCacheEnabled(true);
        // Width is forced exactly, while height is UNSPECIFIED, so the height argument is only a
        // hint and the bitmap's height follows the content.
        aLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        // A detached view has no size until it is measured and laid out, so both steps must
        // precede building the drawing cache.
        aLayout.layout(0, 0, aLayout.getMeasuredWidth(), aLayout.getMeasuredHeight());
        aLayout.buildDrawingCache();
        Bitmap bmp = Bitmap.createBitmap(aLayout.getDrawingCache());

        return ImageUtils.getBase64EncodedPngString(bmp);
    }

    /**
     * Looks up its views by ids that both the fragment layout and the off-screen layout must
     * contain; a danger map with one or two entries fills the triangles, and anything else falls
     * through to the unknown display.
     */
    private static void fillAvalancheDangersLayout(Context context, LinearLayout avalancheDangersLayout, AvalancheReport.Region avalancheRegion,
            boolean webViewVersion) {
        boolean unknownDangers = true;

        AvalancheWarningTriangleView triangleViewMorning = (AvalancheWarningTriangleView)
                avalancheDangersLayout.findViewById(R.id.fragment_avalanche_warning_danger_triangle_morning);
        ImageView expositionMorning =
                (ImageView) avalancheDangersLayout.findViewById(R.id.fragment_avalanche_warning_danger_exposition_morning);
        View separatorView = avalancheDangersLayout.findViewById(R.id.fragment_avalanche_warning_danger_viewseparator);
        AvalancheWarningTriangleView triangleViewAfternoon =
                (AvalancheWarningTriangleView) avalancheDangersLayout.findViewById(R.id.fragment_avalanche_warning_danger_triangle_afternoon);
        ImageView expositionAfternoon =
                (ImageView) avalancheDangersLayout.findViewById(R.id.fragment_avalanche_warning_danger_exposition_afternoon);
        TextView textViewMorning = (TextView) avalancheDangersLayout.findViewById(R.id.fragment_avalanche_warning_danger_label_morning);
        TextView textViewAfternoon = (TextView) avalancheDangersLayout.findViewById(R.id.fragment_avalanche_warning_danger_label_afternoon);

        if (avalancheRegion.getReport() != null && avalancheRegion.getReport().hasDangers()) {
            Map<String, List<Danger>> dangerMap = avalancheRegion.getReport().getDangerMap();
            // Morning and afternoon are taken in the map's iteration order, so the first value is
            // always treated as morning.
            Iterator<List<Danger>> dangerIterator = dangerMap.values().iterator();

            if (dangerMap.size() == 2) {  // two dangers one morning, one afternoon
                unknownDangers = false;

                // morning
                List<Danger> listDangers = dangerIterator.next();
                applyDangersAndExposition(context, listDangers, triangleViewMorning, expositionMorning, !webViewVersion);
                // A triangle takes half the width only when it ended up in SINGLE mode; split
                // triangles keep the full width.
                triangleViewMorning.setUseHalfViewWidth(triangleViewMorning.getMode() == AvalancheWarningTriangleView.Mode.SINGLE);
                textViewMorning.setText(R.string.Vormittag);

                // afternoon
                listDangers = dangerIterator.next();
                applyDangersAndExposition(context, listDangers, triangleViewAfternoon, expositionAfternoon, !webViewVersion);
                triangleViewAfternoon.setUseHalfViewWidth(triangleViewAfternoon.getMode() == AvalancheWarningTriangleView.Mode.SINGLE);
                textViewAfternoon.setText(R.string.Nachmittag);

                if (webViewVersion) {
                    textViewMorning.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    textViewAfternoon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }
            } else if (dangerMap.size() == 1) {  // one danger
                unknownDangers = false;
                List<Danger> listDangers = dangerIterator.next();

                // all day -> use morning views.
                applyDangersAndExposition(context, listDangers, triangleViewMorning, expositionMorning, !webViewVersion);
                triangleViewMorning.setUseHalfViewWidth(triangleViewMorning.getMode() == AvalancheWarningTriangleView.Mode.SINGLE);
                textViewMorning.setText(R.string.Ganztaegig);

                triangleViewAfternoon.setVisibility(View.GONE);
                expositionAfternoon.setVisibility(View.GONE);
                separatorView.setVisibility(View.GONE);
                textViewAfternoon.setVisibility(View.GONE);
            }
        }

        // Reached with no report, no dangers, or a map with zero or more than two entries; the
        // morning triangle then shows one "?" in the unknown colour labelled unknown, and the
        // afternoon side is removed.
        if (unknownDangers) {
            // Handle unknown dangers
            triangleViewMorning.setUseHalfViewWidth(true);
            triangleViewMorning.setMainText(getStringForDangerLevel(-1));
            triangleViewMorning.setMainColor(getColorForDangerLevel(context, -1));
            expositionMorning.setVisibility(View.GONE);
            textViewMorning.setText(R.string.unbekannt);

            triangleViewAfternoon.setVisibility(View.GONE);
            expositionAfternoon.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
            textViewAfternoon.setVisibility(View.GONE);
        }

    }

}
