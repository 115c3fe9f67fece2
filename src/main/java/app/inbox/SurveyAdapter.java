/*
 * Turns a SurveyList into recycled inbox rows, one inflated item per survey, whose panels,
 * buttons, dates, logo and contact links reflect that survey's state. getView inflates a row only
 * when no recycled view is passed in. It caches the row's child views in a ViewHolder stored as
 * the row's tag and sets the localized static labels once, then calls bindSurvey on every call.
 * bindSurvey shows at most one state panel, in fixed priority (certification, acceptance,
 * template, returned), and otherwise shows the open/resume button; because rows are reused, it
 * hides panels and clears listeners and tags it does not use. The certification, accept, create,
 * returned, submit, resume, details and decline buttons send their clicks to the shared
 * SurveyActions, with the survey as the view's tag. onSurveysChanged recomputes the multi-site
 * flag before refreshing, and subclasses change only bindLocation.
 */
package app.inbox;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyList;
import com.cylara.mobiaudit.model.SurveyStore;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.actions.SurveyActions;
import org.apache.commons.lang3.time.DateUtils;
import localization.Localizer;
import util.DateDiffHelper;
import u3.FileStorage;
import util.HtmlText;

/*
Binds data for each item in the inbox.

Layout:
* If certifications are required:
 - Certification text
 - Certifications button
* If the audit was returned to the shopper:
 - Resume button
 - Returned text
* If no other state applies, the open button, labelled "resume" once work has started.
* Survey name

* Location

 */
public class SurveyAdapter extends BaseAdapter implements SurveyStore.ModelListener
{
    /**
     * Used only in getView to inflate new rows; protected so subclasses share it.
     */
    protected LayoutInflater inflater;
    
    /**
     * Colour for the "today" date style and for resetDueStyle.
     */
    private final int grayColor = 0xFF92C542;
    /**
     * Colour for overdue planned and due dates.
     */
    private final int redColor = 0xFFF35A54;
    
    /**
     * Default text colour for dates and the company name, read from resources in the constructor.
     */
    protected int primaryColor;
    protected int secondaryColor;
    /**
     * Solid strip colour used only when no state panel applies.
     */
    private final int highlightColor;
    /**
     * Left-hand icons for the date texts; one instance of each is shared by every row.
     */
    private final Drawable todayIcon;
    private final Drawable overdueIcon;
    /**
     * Pixel size from resources, cast to int wherever it is applied as drawable padding.
     */
    private final float iconPadding;
    
    private final Drawable defaultBackground;
    /**
     * The three tinted backgrounds below are separate mutated copies, so each colour filter
     * affects only its own copy, and every row in the same state shares that copy.
     */
    private final Drawable certBackground;
    private final Drawable acceptBackground;
    private final Drawable templateBackground;
    
    /**
     * Backing list; getCount and getItem read it directly, so it must change before
     * notifyDataSetChanged is called.
     */
    private SurveyList surveyList;
    
    /**
     * Receives button clicks, and also supplies Resources, the phone/email actions and the
     * empty-state callback.
     */
    protected SurveyActions listener;
    
    /**
     * Caches the child views of one inflated row so that rebinding avoids findViewById; getView
     * stores it as the row's tag.
     */
    static class ViewHolder
    {
        TextView nameText;
        TextView locationText;
        TextView companyLabel;
        TextView profileText;
        TextView dueText;
        TextView plannedText;
        ImageView logoImage;
        View logoFrame;
        View submitLayout;
        Button submitButton;
        ImageButton detailsButton;
        TextView returnedText;
        TextView returnedDetailsText;
        View returnedLayout;
        View acceptLayout;
        Button acceptButton;
        View certLayout;
        Button certButton;
        Button resumeButton;
        Button returnedButton;
        View openLayout;
        View stripLayout;
        TextView acceptText;
        TextView certText;
        TextView customPropsText;
        View actionRow;
        View surveyOpenLayout;
        Button createSurveyButton;
        TextView createSurveyText;
        View separatorLine;
        ImageButton moreToggle;
        View moreLayout;
        TextView jobIdLabel;
        TextView jobIdText;
        TextView filesLabel;
        TextView imageCountText;
        TextView compensationLabel;
        TextView payRateText;
        TextView reimbursementLabel;
        TextView reimbursementText;
        TextView packageLabel;
        TextView packageText;
        TextView mspPhoneText;
        TextView mspEmailText;
        Button declineButton;
        TextView completedText;
    }
    
    /**
     * Localized overdue label, reassigned each time a new row is inflated.
     */
    private String overdueText;
    
    /**
     * True when more than one profile exists; it decides whether the company line is shown.
     */
    protected boolean multiSite = false;
    
    /**
     * Holds a fixed alpha of 0.5 rather than animating between values.
     */
    protected AlphaAnimation fadeAnimation = new AlphaAnimation(0.5f, 0.5f);
    
    /**
     * The listener must be non-null: resources and colours are read from it right away.
     */
    public SurveyAdapter(LayoutInflater inflater, SurveyList surveyList, SurveyActions listener)
    {
        // Zero duration plus fillAfter means applying the animation instantly leaves a view at
        // half opacity.
        fadeAnimation.setDuration(0);
        fadeAnimation.setFillAfter(true);
        
        this.inflater = inflater;
        this.surveyList = surveyList;
        
        this.listener = listener;
        
        // Sets multiSite from the current profile count before any row is bound.
        updateMultiSiteFlag();
        
        Resources res = listener.getResources();
        primaryColor = res.getColor(R.color.black);
        secondaryColor = res.getColor(R.color.maj_grey);
        highlightColor = res.getColor(R.color.maj_inbox_hightlight);
        
        todayIcon = res.getDrawable(R.drawable.ic_action_time);
        overdueIcon = res.getDrawable(R.drawable.ic_action_alarm);
        iconPadding = res.getDimension(R.dimen.padding_small);
        
        // Source drawable for the three tinted copies below.
        Drawable pd = res.getDrawable(R.drawable.list_item_selector);
        defaultBackground = res.getDrawable(R.drawable.list_item_selector);
        // the coloured backgrounds are tinted copies of the list item selector
        certBackground = pd.getConstantState().newDrawable().mutate();
        // SRC_IN replaces the drawable's colours with the filter colour while keeping its alpha
        // shape.
        certBackground.setColorFilter(listener.getResources().getColor(R.color.maj_orange), PorterDuff.Mode.SRC_IN);
        
        acceptBackground = pd.getConstantState().newDrawable().mutate();
        acceptBackground.setColorFilter(listener.getResources().getColor(R.color.maj_grey), PorterDuff.Mode.SRC_IN);
        
        templateBackground = pd.getConstantState().newDrawable().mutate();
        templateBackground.setColorFilter(listener.getResources().getColor(R.color.button_blue), PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Used when the due date is later than today but the planned date has already come.
     */
    private void resetDueStyle(ViewHolder holder)
    {
        holder.dueText.setTextColor(grayColor);
        holder.dueText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.dueText.setCompoundDrawablePadding(0);
    }
    
    /**
     * Clears any icon or colour left by a recycled row that showed another due state.
     */
    private void applyDefaultDueStyle(ViewHolder holder)
    {
        holder.dueText.setTextColor(primaryColor);
        holder.dueText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.dueText.setCompoundDrawablePadding(0);
    }
    
    /**
     * Sets its own text, unlike showOverduePlanned, which keeps the planned date shown.
     */
    private void showOverdueDue(ViewHolder holder)
    {
        holder.dueText.setText(translate("ma_label_overdue"));
        holder.dueText.setTextColor(redColor);
        holder.dueText.setCompoundDrawablesWithIntrinsicBounds(overdueIcon, null, null, null);
        holder.dueText.setCompoundDrawablePadding((int)iconPadding);
    }
    
    private void showTodayDue(ViewHolder holder)
    {
        holder.dueText.setText(translate("ma_label_today"));
        holder.dueText.setTextColor(grayColor);
        holder.dueText.setCompoundDrawablesWithIntrinsicBounds(todayIcon, null, null, null);
        holder.dueText.setCompoundDrawablePadding((int)iconPadding);
    }
    
    /**
     * Every user-visible label goes through the Localizer singleton by key.
     */
    private String translate(String key)
    {
        return Localizer.getInstance().getString(key);
    }
    
    /**
    * Loads a location logo from the image cache, or from local storage if it is not cached yet.
    */
    public static Bitmap loadLogo(Profile profile,String path)
    {
        // A relative logo path such as "img/logo.png" is prefixed with the profile's URL, so the
        // same relative path under two profiles gives two different keys.
        if (!path.startsWith("http://") && !path.startsWith("https://"))
            path = profile.getUrl() + path;
        
        // The full URL is turned into a file name, so a given URL always maps to the same file and
        // cache key.
        String imageUrl = HtmlText.toFileName(path); //filename to save the image
        
        String imageFolder = com.cylara.mobiaudit.AppContext.getDataFolder() + "inboxLogos/"; //folder to save the image
        
        // This absolute path serves as both the on-disk location and the key into the in-memory
        // image cache.
        String imagePath = FileStorage.getRootDir().getAbsolutePath() + "/" + imageFolder + imageUrl; //fully qualified path to save the image
        
        // Nothing is downloaded here: the bitmap comes from the cache or from the existing file.
        // decodeFile returns null when the file is missing or unreadable.
        Bitmap b = com.cylara.mobiaudit.AppContext.imageCache.get(imagePath);
        if (b == null)
        {    
            b = BitmapFactory.decodeFile(imagePath);
            // Only successful decodes are cached, so a missing file is looked up on disk again at
            // every bind.
            if (b != null)
                com.cylara.mobiaudit.AppContext.imageCache.put(imagePath, b);
        }
        
        return b;
    }
    
    /**
     * A null or blank path, or a logo that cannot be loaded, hides both the image and its frame,
     * so a recycled row never shows another survey's logo.
     */
    private void bindLogo(ImageView logoImage,View logoFrame,Profile profile,String path)
    {
        if (path != null && !path.trim().equals(""))
        {
            logoImage.setVisibility(View.VISIBLE);
            logoFrame.setVisibility(View.VISIBLE);
            
            final Bitmap b = loadLogo(profile, path);
            
            if (b != null)
            {
                // Wrapping the bitmap with the app's resources lets the drawable scale for screen
                // density.
                BitmapDrawable d = new BitmapDrawable(com.cylara.mobiaudit.AppContext.getContext().getResources(), b);
                logoImage.setImageDrawable(d);
                
                d.getBitmap().getWidth();
                d.getBitmap().getHeight();
                
                // FIT_CENTER keeps the logo's aspect ratio inside the frame.
                logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else
                hideLogo(logoImage, logoFrame, profile, path);
        }
        else
            hideLogo(logoImage, logoFrame, profile, path);
    }
    
    /**
     * GONE rather than INVISIBLE, so the row takes no space for the missing logo.
     */
    private void hideLogo(ImageView logoImage,View logoFrame,Profile profile,String path)
    {
        logoImage.setVisibility(View.GONE);
        logoFrame.setVisibility(View.GONE);
    }
    
    /**
     * Runs once per newly inflated row, not on every bind; texts that bindSurvey later sets
     * (certification text, resume label) override these.
     */
    private void bindStaticText(final ViewHolder holder,View convertView)
    {
        // Labels without a holder field are looked up by id in convertView and set once below.
        holder.certButton.setText(translate("ma_button_certifications_go"));
        holder.returnedButton.setText(translate("ma_button_resume"));
        holder.returnedText.setText(translate("ma_maj_message_returned_to_shoopper_short"));
        holder.returnedDetailsText.setText(translate("ma_maj_message_returned_to_shoopper_details"));
        holder.certText.setText(translate("ma_maj_certifications_required"));
        holder.submitButton.setText(translate("R.string.button_submit"));
        
        holder.acceptButton.setText(translate("ma_button_accept_focused")); 
        
        ((TextView)convertView.findViewById(R.id.label_interview_due_in)).setText(translate("label_survey_due_in").toUpperCase());
        ((TextView)convertView.findViewById(R.id.label_interview_start_date)).setText(translate("ma_label_start_date").toUpperCase());
        ((TextView)convertView.findViewById(R.id.label_offering)).setText(translate("ma_label_company_offering").toUpperCase());
        
        ((TextView)convertView.findViewById(R.id.label_location)).setText(translate("ma_maj_label_address").toUpperCase());
        
        holder.createSurveyButton.setText(translate("ma_button_create_survey_short"));
        
        holder.completedText.setText(Html.fromHtml(translate("ma_maj_message_completed")));
        
        holder.jobIdLabel.setText(translate("ma_label_job_id"));
        holder.filesLabel.setText(translate("ma_label_files_attached"));
        holder.compensationLabel.setText(translate("ma_label_compensation"));
        holder.reimbursementLabel.setText(translate("ma_lable_reimbursement"));
        holder.packageLabel.setText(translate("ma_label_package_id"));
        
        holder.declineButton.setText(translate("button_decline"));
        
        holder.createSurveyText.setText(translate("ma_message_create_survey"));
        // Refreshed with each inflated row, so it follows the Localizer's current strings.
        overdueText = translate("ma_maj_overdue");
    }
    
    /**
     * Called on model changes. The flag is updated before notifyDataSetChanged so that rebound
     * rows use the new profile count, and the empty state is requested only after the list has
     * refreshed.
     */
    @Override
    public void onSurveysChanged()
    {
        updateMultiSiteFlag();
        
        notifyDataSetChanged();
        
        if (getCount() == 0)
        {
            listener.updateEmptyState();
        }
    }
    
    @Override
    public int getCount()
    {
        // Row count equals the list size; an empty list triggers updateEmptyState in
        // onSurveysChanged.
        return surveyList.size();
    }
    
    @Override
    public Object getItem(int key)
    {
        return surveyList.get(key);
    }
    
    @Override
    public long getItemId(int key)
    {
        // The position serves as the id, so ids are not stable when the list changes.
        return key;
    }
    
    /**
     * Style only; callers set the planned text first.
     */
    private void applyDefaultPlannedStyle(ViewHolder holder)
    {
        holder.plannedText.setTextColor(primaryColor);
        holder.plannedText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.plannedText.setCompoundDrawablePadding(0);
    }
    
    /**
     * Keeps the planned date text already set and only recolours it and adds the alarm icon.
     */
    private void showOverduePlanned(ViewHolder holder)
    {
        holder.plannedText.setTextColor(redColor);
        holder.plannedText.setCompoundDrawablesWithIntrinsicBounds(overdueIcon, null, null, null);
        holder.plannedText.setCompoundDrawablePadding((int)iconPadding);
    }
    
    /**
     * Replaces the date with the localized "today" label.
     */
    private void showTodayPlanned(ViewHolder holder)
    {
        holder.plannedText.setText(translate("ma_label_today"));
        holder.plannedText.setTextColor(grayColor);
        holder.plannedText.setCompoundDrawablesWithIntrinsicBounds(todayIcon, null, null, null);
        holder.plannedText.setCompoundDrawablePadding((int)iconPadding);
    }
    
    /**
     * Rebinds every part of a row for one survey. Each branch sets both the shown and hidden
     * cases, because the holder may still carry another survey's state.
     */
    @SuppressLint("NewApi")
    private void bindSurvey(final View v,final ViewHolder holder,final Survey survey)
    {
        // A null survey leaves the row untouched, so a recycled row keeps its previous content.
        if (survey != null)
        {
            // Cleared by the first state that applies, and each later state checks it. For
            // example, a survey needing both certification and acceptance shows only the
            // certification panel.
            boolean defaultView = true;
            // If an audit has certifications that are required, show the certifications button.
            if (survey.isCertificationRequired())
            {
                defaultView = false;
                
                holder.certLayout.setVisibility(View.VISIBLE);
                holder.certButton.setOnClickListener(listener);
                holder.certButton.setTag(survey);
                // %count% becomes the number of certification ids, e.g. 2 gives the short text
                // with 2 in it.
                holder.certText.setText(translate("ma_maj_certifications_required_short").replace("%count%", survey.getCertIDsCount() + ""));
                
                // Each state panel sets its own strip background; a later block in this method can
                // replace it.
                holder.stripLayout.setBackground(certBackground);
            }
            else
            {
                // In the recycling model, we must reset listeners that are not in use.
                holder.certButton.setOnClickListener(null);
                // Clearing the tag as well keeps a click handler from ever reading a stale survey.
                holder.certButton.setTag(null);
                
                holder.certLayout.setVisibility(View.GONE);
            }
            
            if (defaultView  && survey.isAcceptanceRequired())
            {
                defaultView = false;
                
                holder.acceptButton.setOnClickListener(listener);
                holder.acceptButton.setTag(survey);
                
                holder.acceptLayout.setVisibility(View.VISIBLE);
                
                holder.stripLayout.setBackground(acceptBackground);
                // %company% is replaced with the profile's inbox name, so this branch reads
                // survey.getProfile().
                holder.acceptText.setText(translate("ma_maj_message_accept_required_short").replace("%company%", survey.getProfile().getProfileStringInbox()));
            }
            else
            {
                holder.acceptLayout.setVisibility(View.GONE);
                holder.acceptButton.setOnClickListener(null);
                holder.acceptButton.setTag(null);
            }
            
            // Template surveys show the create button, its text and a separator line, and only
            // when no earlier state applied.
            if (defaultView && survey.isTemplate())
            {
                defaultView = false;
                holder.createSurveyButton.setVisibility(View.VISIBLE);
                holder.createSurveyText.setVisibility(View.VISIBLE);
                holder.createSurveyButton.setOnClickListener(listener);
                holder.createSurveyButton.setTag(survey);
                
                holder.separatorLine.setVisibility(View.VISIBLE);
                
                holder.stripLayout.setBackground(templateBackground);
            }
            else
            {
                holder.createSurveyButton.setVisibility(View.GONE);
                holder.createSurveyText.setVisibility(View.GONE);
                holder.createSurveyButton.setOnClickListener(null);
                holder.createSurveyButton.setTag(null);
                
                holder.separatorLine.setVisibility(View.GONE);
            }
            
            // Returned surveys show the resume-style returned button; the strip uses the same tint
            // as acceptance.
            if (defaultView && survey.isReturnedToShopper())
            {
                defaultView = false;
                holder.returnedText.setVisibility(View.VISIBLE);
                holder.returnedLayout.setVisibility(View.VISIBLE);
                holder.returnedButton.setOnClickListener(listener);
                holder.returnedButton.setTag(survey);
                
                holder.stripLayout.setBackground(acceptBackground);
            }
            else
            {
                //this unlocks the listener. we have to do this because we are recycling
                holder.returnedButton.setOnClickListener(null);
                holder.returnedButton.setTag(null);
                
                holder.returnedLayout.setVisibility(View.GONE);
            }
            
            // the submit button is shown for completed audits, or for started ones that may be sent incomplete
            if ((survey.getStat() != null)
                && (survey.getStat().equals("complete")
                    || "1".equals(survey.getAllowSendIncomplete()) && !"".equals(survey.getStat()))
                && !survey.submitting)
            {
                // Reached when stat is "complete", or when stat is non-empty and
                // allowSendIncomplete is "1", and no submission is running; e.g. an empty stat
                // with "1" keeps submit hidden. This check ignores defaultView, so submit can
                // appear alongside any state panel, and its strip tint replaces theirs.
                holder.submitButton.setVisibility(View.VISIBLE);
                holder.submitButton.setOnClickListener(listener);
                holder.submitButton.setTag(survey);
                
                holder.submitLayout.setVisibility(View.VISIBLE);
                holder.stripLayout.setBackground(templateBackground);
            }
            else
            {
                holder.submitButton.setVisibility(View.GONE);
                holder.submitLayout.setVisibility(View.GONE);
            }
            
            // The name is parsed as HTML, so entities and simple tags in it are rendered.
            holder.nameText.setText(Html.fromHtml(survey.getEscapedName()));
            
            // No state panel applied: show the open button, labelled resume when work is "1", and
            // give the strip the highlight colour, which also replaces any submit tint set above.
            if (defaultView)
            {
                holder.resumeButton.setVisibility(View.VISIBLE);
                holder.resumeButton.setOnClickListener(listener);
                holder.resumeButton.setTag(survey);
                
                if ("1".equals(survey.getWork()))
                {
                    holder.resumeButton.setText(translate("ma_button_resume"));
                }
                else
                    holder.resumeButton.setText(translate("ma_maj_button_survey_open"));
                holder.stripLayout.setBackgroundColor(highlightColor);
                
                holder.openLayout.setVisibility(View.GONE);
                holder.surveyOpenLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.surveyOpenLayout.setVisibility(View.GONE);
                holder.resumeButton.setVisibility(View.GONE);
                
                // Any state panel hides the open button in favour of the open layout.
                holder.openLayout.setVisibility(View.VISIBLE);
            }
            
            // Uses the survey's profile to resolve a relative logo path.
            bindLogo(holder.logoImage, holder.logoFrame, survey.getProfile(), survey.getLocationLogoUnescaped());
            
            holder.detailsButton.setOnClickListener(listener);
            holder.detailsButton.setTag(survey);
            
            // Custom properties are shown only when the list is non-empty and the formatted string
            // is non-null; either failing hides the line.
            List<CustomProperty> cps = survey.getCustomProperties();
            if (cps != null && cps.size() > 0)
            {
                String cpsString = survey.getCustomPropertiesString();
                if (cpsString != null)
                {
                    holder.customPropsText.setVisibility(View.VISIBLE);
                    holder.customPropsText.setText(Html.fromHtml(cpsString));
                }
                else
                    holder.customPropsText.setVisibility(View.GONE);
            }
            else
                holder.customPropsText.setVisibility(View.GONE);
            
            // Planned, due and today dates are truncated to midnight of their day (commons-lang
            // DateUtils, default time zone), so the comparisons below work by calendar day.
            Date plannedDate = survey.getPlannedDate();
            Date plannedDate0 = null;
            if (plannedDate != null)
            {
                plannedDate0 = DateUtils.truncate(plannedDate, Calendar.DATE);
            }
            
            Date dueDate = survey.getDueUtcDate();
            Date dueDate0 = null;
            
            if (dueDate != null)
                dueDate0 = DateUtils.truncate(dueDate, Calendar.DATE);
            
            Date today0 = DateUtils.truncate(new Date(), Calendar.DATE);
            
            // Planned today gets the today style. A past planned date keeps its text and turns red
            // only if the exact due time has already passed. Otherwise it gets the default style.
            if (plannedDate0 != null && plannedDate0.equals(today0))
                showTodayPlanned(holder);
            else
                if (plannedDate0 != null && plannedDate0.before(today0))
                {
                    holder.plannedText.setText(survey.getPlannedForInbox());
                    
                    if (dueDate != null && dueDate.before(new Date()))
                        showOverduePlanned(holder);
                    else
                        applyDefaultPlannedStyle(holder);
                }
                else
                {
                    holder.plannedText.setText(survey.getPlannedForInbox());
                    applyDefaultPlannedStyle(holder);
                }
            
            // A missing due date shows "-" in the default style.
            if (dueDate == null)
            {
                holder.dueText.setText("-");
                applyDefaultDueStyle(holder);
            }
            else
            {
                // diff is the negated helper result and is read below as the number of days until
                // the due day.
                int diff = -DateDiffHelper.daysBetween(today0, dueDate0);
                
                // The exact time is checked before the day, so a due time earlier today counts as
                // overdue, not today.
                if (dueDate.getTime() < new Date().getTime())
                {
                    showOverdueDue(holder);
                }
                else
                    if (dueDate0.equals(today0))
                        showTodayDue(holder);
                    else
                    {
                        // diff 1 picks the singular label; e.g. diff 3 replaces %days% with "3" in
                        // the plural text.
                        if (diff == 1)
                            holder.dueText.setText(translate("ma_label_due_in_one_day"));
                        else
                            holder.dueText.setText(translate("ma_label_due_in_n_days").replace("%days%", String.format("%d", diff)));
                        
                        //dueDate0 < today0 => due date is in the past, diff is < 0, but dealt with above
                        
                        if (plannedDate0 != null && (plannedDate0.equals(today0) || plannedDate0.before(today0)))
                        {
                            // When the planned date is today or past but the due day is still
                            // ahead, the due text uses the plain style from resetDueStyle.
                            resetDueStyle(holder);
                        }
                        else
                            applyDefaultDueStyle(holder);
                    }
            }
            
            // The expanded state is stored on the survey, so it survives row recycling and
            // rebinding.
            if (survey.isMoreVisible())
            {
                holder.moreLayout.setVisibility(View.VISIBLE);
                holder.moreToggle.setImageResource(R.drawable.ic_action_collapse_maj);
            }
            else
            {
                holder.moreLayout.setVisibility(View.GONE);
                holder.moreToggle.setImageResource(R.drawable.ic_action_expand_maj);
            }
            
            // Recreated at each bind so that it captures the current survey and holder; it flips
            // the survey's flag, then animates the panel and swaps the toggle icon to match.
            View.OnClickListener ocl = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        survey.setMoreVisible(!survey.isMoreVisible());
                        
                        if (!survey.isMoreVisible())
                        {
                            HeightAnimations.collapse(holder.moreLayout);
                            holder.moreToggle.setImageResource(R.drawable.ic_action_expand_maj);
                        }
                        else
                        {
                            HeightAnimations.expand(holder.moreLayout);
                            holder.moreToggle.setImageResource(R.drawable.ic_action_collapse_maj);
                        }
                    }
                };
            
            // The toggle and the whole action row share the same handler, so tapping either
            // expands or collapses.
            holder.moreToggle.setOnClickListener(ocl);
            holder.actionRow.setOnClickListener(ocl);
            
            holder.jobIdText.setText(survey.getIdForInbox());
            holder.imageCountText.setText(String.format("%d", survey.getImageCount()));
            
            // The company line appears only with several profiles and a known profile; the profile
            // name is parsed as HTML.
            if (multiSite && survey.getProfile() != null)
            {
                holder.profileText.setVisibility(View.VISIBLE);
                
                holder.companyLabel.setVisibility(View.VISIBLE);
                
                String profileName =  survey.getProfile().getProfileStringInbox();
                holder.profileText.setText(Html.fromHtml(profileName));
                holder.profileText.setTextColor(primaryColor);
            }
            else
            {
                // Clears any click handler a recycled row may carry before hiding the line.
                holder.profileText.setOnClickListener(null);
                holder.profileText.setVisibility(View.GONE);
                
                holder.companyLabel.setVisibility(View.GONE);
            }
            
            // The phone and email links appear only when the profile has a non-empty value; each
            // click handler captures this survey's value.
            final String mspPhone = survey.getProfile().getMspPhone();
            if (mspPhone != null && !mspPhone.isEmpty())
            {
                holder.mspPhoneText.setVisibility(View.VISIBLE);
                // Wrapped in <u> so the value renders as an underlined link-style text.
                holder.mspPhoneText.setText(Html.fromHtml("<u>" + mspPhone + "</u>"));
                
                holder.mspPhoneText.setOnClickListener
                    (new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                listener.callPhone(mspPhone);
                            }
                        });
            }
            else
            {
                holder.mspPhoneText.setOnClickListener(null);
                holder.mspPhoneText.setVisibility(View.GONE);
            }
            final String mspEmail = survey.getProfile().getMspEmail();
            if (mspEmail != null && !mspEmail.isEmpty())
            {
                holder.mspEmailText.setVisibility(View.VISIBLE);
                holder.mspEmailText.setText(Html.fromHtml("<u>" + mspEmail + "</u>"));
                
                holder.mspEmailText.setOnClickListener
                    (new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The subject has the form "Job ID: <id>: <locid>-<location
                                // name>", e.g. id 42, locid 7, name Main gives "Job ID: 42:
                                // 7-Main".
                                listener.sendEmail(mspEmail, "Job ID: " + survey.getId() + ": " + survey.getLocid() + "-" + survey.getLocationName(), "Hello, \n");
                            }
                        });
            }
            else
            {
                holder.mspEmailText.setOnClickListener(null);
                holder.mspEmailText.setVisibility(View.GONE);
            }
            
            // Amounts are shown as the formatted value followed by the pay currency; a null or
            // empty value shows "-".
            final String payRate = survey.getPayRate();
            if (payRate != null && !payRate.equals(""))
                holder.payRateText.setText(HtmlText.format(payRate) + " " + survey.payCurrency);
            else
                holder.payRateText.setText("-");
            
            // Same pattern as pay rate, prefixed with the localized "up to" label.
            final String payReimbursement = survey.getPayReimbursement();
            if (payReimbursement != null && !payReimbursement.equals(""))
                holder.reimbursementText.setText(translate("ma_lable_reimbursement_up_to") + " " + HtmlText.format(payReimbursement) + " " + survey.payCurrency);
            else
                holder.reimbursementText.setText("-");
            
            String packageId = survey.getPackageID();
            if (packageId != null && !packageId.equals(""))
                holder.packageText.setText(packageId);
            else
                holder.packageText.setText("-");
            
            // Decline is wired for every survey, whatever its state.
            holder.declineButton.setOnClickListener(listener);
            holder.declineButton.setTag(survey);
            
            // Runs last, so a subclass's location binding is applied after all shared fields.
            bindLocation(v, holder, survey);
        }
    }

    /**
     * Standard holder pattern: lookups and static labels are set only when inflating, and
     * bindSurvey runs on every call.
     */
    @Override
    public View getView(int key,View convertView,ViewGroup parent)
    {
        ViewHolder holder;
        
        if (convertView != null)
        {
            // A recycled row always carries the holder set below, since only this adapter creates
            // rows.
            holder = (ViewHolder)convertView.getTag();
        }
        else
        {
            convertView = inflater.inflate(R.layout.interview_list_item,null);
            
            holder = new ViewHolder();
            
            holder.nameText = (TextView)convertView.findViewById(R.id.interview_list_name);
            holder.locationText = (TextView)convertView.findViewById(R.id.interview_list_location);
            holder.dueText = (TextView)convertView.findViewById(R.id.interview_list_due_date);
            holder.plannedText = (TextView)convertView.findViewById(R.id.interview_list_planned_date);
            holder.profileText = (TextView)convertView.findViewById(R.id.interview_detail_profile);
            holder.companyLabel = (TextView)convertView.findViewById(R.id.label_offering);
            holder.logoImage = (ImageView)convertView.findViewById(R.id.interview_list_location_logo_image);
            holder.logoFrame = convertView.findViewById(R.id.interview_list_location_logo);
            
            holder.submitButton = (Button)convertView.findViewById(R.id.interview_list_submit);
            holder.detailsButton = (ImageButton)convertView.findViewById(R.id.detailsBtn);
            holder.acceptButton = (Button)convertView.findViewById(R.id.interview_list_accept);
            holder.returnedText = (TextView)convertView.findViewById(R.id.interview_list_returned_text);
            holder.returnedDetailsText = (TextView)convertView.findViewById(R.id.interview_list_returned_text_details);
            holder.returnedLayout = convertView.findViewById(R.id.interview_list_returned_layout);
            holder.certText = (TextView)convertView.findViewById(R.id.interview_list_certification_text);
            holder.certLayout = convertView.findViewById(R.id.interview_list_certification_layout);
            holder.customPropsText = (TextView)convertView.findViewById(R.id.interview_list_custom_props);
            
            holder.actionRow = convertView.findViewById(R.id.interview_list_action_row);
            
            holder.acceptLayout = convertView.findViewById(R.id.interview_list_accept_layout);
            holder.acceptText = (TextView)convertView.findViewById(R.id.interview_list_accept_text);
            
            holder.resumeButton = (Button)convertView.findViewById(R.id.interview_list_resume);
            
            holder.createSurveyButton = (Button)convertView.findViewById(R.id.interview_list_create_survey);
            holder.separatorLine = convertView.findViewById(R.id.interview_list_separator);
            holder.createSurveyText = (TextView)convertView.findViewById(R.id.interview_list_create_survey_text);
            holder.returnedButton = (Button)convertView.findViewById(R.id.interview_list_returned);
            holder.submitLayout = convertView.findViewById(R.id.interview_list_submit_layout);
            holder.completedText = (TextView)convertView.findViewById(R.id.interview_list_text_when_completed);
            
            
            holder.openLayout = convertView.findViewById(R.id.interview_list_open_layout);
            holder.stripLayout = convertView.findViewById(R.id.interview_list_strip_layout);
            
            holder.certButton = (Button)convertView.findViewById(R.id.interview_list_certification_button);
            
            holder.surveyOpenLayout = convertView.findViewById(R.id.interview_list_resume_layout);
            
            holder.moreToggle = (ImageButton)convertView.findViewById(R.id.survey_more_toggle);
            holder.moreLayout = convertView.findViewById(R.id.survey_more_layout);
            
            holder.jobIdLabel = (TextView)convertView.findViewById(R.id.label_job_id);
            holder.jobIdText = (TextView)convertView.findViewById(R.id.job_id);
            holder.filesLabel = (TextView)convertView.findViewById(R.id.label_files_attached);
            holder.imageCountText = (TextView)convertView.findViewById(R.id.filel_count);
            holder.compensationLabel = (TextView)convertView.findViewById(R.id.label_compensation);
            holder.payRateText = (TextView)convertView.findViewById(R.id.compensation);
            holder.reimbursementLabel = (TextView)convertView.findViewById(R.id.label_reimbursement);
            holder.reimbursementText = (TextView)convertView.findViewById(R.id.reimbursement);
            holder.packageLabel = (TextView)convertView.findViewById(R.id.label_package_id);
            holder.packageText = (TextView)convertView.findViewById(R.id.package_id);
            
            holder.declineButton = (Button)convertView.findViewById(R.id.interview_list_action_decline);
            holder.actionRow = convertView.findViewById(R.id.interview_list_action_row);
            
            holder.mspPhoneText = (TextView)convertView.findViewById(R.id.mspPhone);
            holder.mspEmailText = (TextView)convertView.findViewById(R.id.mspEmail);
            
            // Static labels are set once per inflated row; reuse skips this.
            bindStaticText(holder, convertView);
            
            // Stored so that a later getView with this recycled row gets the holder back.
            convertView.setTag(holder);
        }
        
        // The cast relies on the backing list holding Survey objects.
        bindSurvey(convertView, holder, (Survey)getItem(key));
        
        return convertView;
    }
    
    /**
     * Public so that callers can refresh the flag; e.g. two profiles give true, while one or none
     * give false.
     */
    public void updateMultiSiteFlag()
    {
        int numSites = ProfileManager.getInstance().getProfiles().size();
        
        multiSite = numSites > 1;
    }

    /**
    * Binds the location to be displayed, this is a template method to be overwritten in subclasses
    * 
    * @param v
    * @param holder
    * @param survey
    */
    protected void bindLocation(View v, ViewHolder holder, Survey survey)
    {
        // Default location text, parsed as HTML; subclasses override this method to show the city
        // or to hide the line.
        holder.locationText.setText(Html.fromHtml(survey.getEscapedLocation()));
    }
}
