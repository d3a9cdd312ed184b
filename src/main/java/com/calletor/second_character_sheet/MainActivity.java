/*
 * Hosts the character sheet: it connects billing, builds the character model, merges bundled JSON
 * rule data into it, loads the last saved character or makes a new one, and shows eight page
 * fragments in a ViewPager. The first and last pages mirror the real page at the opposite end, and
 * the page listener jumps from a mirror to that real page once scrolling settles, so paging wraps
 * around. Every page shares the same sheet, creation manager, size in dp and density, and flag
 * bits passed to updateFragmentFlags choose which pages redraw. Premium state, read from
 * character.showAll, hides the ad and the premium menu entry and enlarges the page height. The
 * character is saved on every pause.
 */
package com.calletor.second_character_sheet;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.calletor.second_character_sheet.model.CreationManager;
import com.calletor.second_character_sheet.model.RuleEngine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{	
    /**
     * Handed to the storage controller in onCreate; its getCharacterNumber picks which character
     * is loaded at start.
     */
    public CharacterDatabaseHelper store = new CharacterDatabaseHelper(this);
    /**
     * One sheet object shared by the creation manager, the storage controller and every page;
     * within this class it is assigned only in the constructor.
     */
    public Character characterData;
    /**
     * Its showAll flag is the premium switch read throughout this class, and it must exist before
     * loadCustomData runs.
     */
    public CreationManager character;
    public CharacterStorageController dataManager;
    public PremiumManager billing;
    public DriveManager importHandler;
    
    /**
     * Width and height are in dp from the configuration; computeFragmentSize lowers the height to
     * the space left for a page.
     */
    int screenWidth;
    int screenHeight;
    float density;
    
    private ViewPager  pager;
    private FragmentPagerAdapter  pagerAdapter;

    /**
     * Pager order is mirror1, the six real pages, then mirror2; onCreate rebuilds the list, so
     * index 0 and the last index are always the mirrors.
     */
    private ArrayList<ScaledPageFragment> pages;
    
    CharacterSheetFragment defense;
    SkillsFragment skills;
    OffenseFragment offense;
    SpellsFragment spells;
    EquipmentFragment equipment;
    NotesFragment notes;
    MirrorFragment mirror1;
    MirrorFragment mirror2;
    
    PremiumDialog premiumDialog;
    
    private AdView adView;


    /**
     * Fresh fragments and the sheet exist before onCreate; on recreation onCreate replaces the
     * fragments with those kept in the saved state.
     */
    public MainActivity()
    {
    	pages = new ArrayList<ScaledPageFragment>(5);
    	
    	mirror1 = new MirrorFragment();
    	mirror2 = new MirrorFragment();
    	defense = new CharacterSheetFragment();
    	skills = new SkillsFragment();
    	offense = new OffenseFragment();
    	spells = new SpellsFragment();
    	equipment = new EquipmentFragment();
    	notes = new NotesFragment();
    	
    	characterData = new Character();
    }
    
    /**
     * Switches the UI to premium: it sets showAll, hides the ad, gives pages the taller height and
     * closes any open premium dialog.
     */
    public void applyPremiumState() {
    	if (null != character)
    		character.showAll = true;
    	adView.setVisibility(View.GONE);
    	
    	// Recomputing after showAll is set drops the ad allowance from the height; only the height
    	// goes to the pages, since the width does not depend on premium state.
    	computeFragmentSize();
    	for (ScaledPageFragment page : pages) {
        	if (null != page)
        	{
        		page.screenHeight = screenHeight;
        	}
    	}
    	
    	if (premiumDialog != null) {
    		try {
    			premiumDialog.dismiss();
    		} catch (Throwable ex) {}
    	}
    	// Rebuilds the menu so onPrepareOptionsMenu hides the premium entry.
    	invalidateOptionsMenu();
    }
    
    /**
     * Page height is the screen height in dp minus the action bar, an ad allowance of 90 on
     * screens taller than 720 dp or 50 otherwise (none when premium), and a 25 dp margin; a height
     * of 0 is left as is.
     */
    public void computeFragmentSize() {
        {
        	Configuration configuration = getResources().getConfiguration();
	        screenWidth = configuration.screenWidthDp;
	        screenHeight = configuration.screenHeightDp;
	        
	        // Subtract the action bar, the ad banner and a margin from the height in dp
	        if (screenHeight != 0) {
	        	TypedValue value = new TypedValue();
	        	getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true);

	            // The taller-screen test reads the height before it is reduced. Example: 800 dp, a
	            // 56 dp action bar and no premium give 800 - (56 + 90 + 25) = 629; with premium it
	            // is 800 - 81 = 719.
	            screenHeight -= (int)TypedValue.complexToFloat(value.data) + (character != null && character.showAll ? 0 : (screenHeight > 720 ? 90 : 50)) + 25;
	        }
        }
    }
    
    /**
     * Builds one JSON object from every listed raw resource and hands it to the creation manager.
     */
    public void loadCustomData()
    {
    	JSONObject customData = new JSONObject();

    	// Order matters: for a key whose value is not an array, the first file that holds the key
    	// wins.
    	int[] files = new int[] 
    	{
    			R.raw.custom_ancestry_list, R.raw.custom_heritage_list, R.raw.custom_background_list, R.raw.custom_class_list, R.raw.custom_subclass_list,
    			R.raw.custom_general_feat_list, R.raw.custom_ancestry_feat_list, R.raw.custom_class_feat_list, R.raw.custom_multiclass_feat_list, R.raw.custom_sharedfeature_list,
    			R.raw.custom_sharedmenu_list, R.raw.custom_menuentry_list, R.raw.custom_armor_list, R.raw.custom_shield_list, R.raw.custom_weapon_list,
    			R.raw.custom_spell_list, R.raw.custom_focus_spell_list, R.raw.custom_gear_list, R.raw.custom_alchemy_list, R.raw.custom_action_list,
    			
    			R.raw.custom_lowg, R.raw.custom_locg, R.raw.custom_logm,
    			
    			R.raw.apg_ancestries, R.raw.apg_ancestry_feats, R.raw.apg_archetype_feats,
    			R.raw.apg_backgrounds, R.raw.apg_class_feats, R.raw.apg_classes,
    			R.raw.apg_focus_spells, R.raw.apg_general_feats, R.raw.apg_heritages,
    			R.raw.apg_shared_features, R.raw.apg_shared_menu_entries, R.raw.apg_shared_menus,
    			R.raw.apg_spells, R.raw.apg_subclasses,
    			
    			R.raw.ap_ec,
    			
    			R.raw.pt_som
    	};

    	// Each file is read and merged on its own, so one unreadable or malformed file is skipped
    	// without stopping the rest.
    	for (int f : files) {
	        InputStream is = getResources().openRawResource(f);
	        Writer writer = new StringWriter();
	        char[] buffer = new char[1024];
	        try {
	            Reader reader = new BufferedReader(
	                    new InputStreamReader(is, "Windows-1252"));
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        }
	        catch (Exception ex) {
	        } finally {
	            try {
	                is.close();
	            } catch (Exception ex) {
	            }
	        }
	        String jsonString = writer.toString();
	
	        try {
				JSONObject localData = new JSONObject(jsonString);
				
		        Iterator<?> keys = localData.keys();
		        while(keys.hasNext())
		        {
		        	String key = (String)keys.next();
		            try {
			            // Arrays under the same key are concatenated. Example: {"spells":[a]} then
			            // {"spells":[b],"x":1} gives {"spells":[a,b],"x":1}.
			            if ( customData.has(key) )
			            {
			            	JSONArray existingArr = customData.optJSONArray(key);
			            	JSONArray newArr = localData.optJSONArray(key);
			            	
			            	// When either value is not an array, the value already stored is kept
			            	// and the new one is dropped.
			            	if (null != existingArr && null != newArr) {
				            	for (int i = 0; i < newArr.length(); ++i) {
				            		existingArr.put(newArr.get(i));
				            	}
			            	}
			            }
			            else
			            {
			            	// The first array seen for a key is stored as that object, and later
			            	// files append their elements to it.
			            	customData.put(key, localData.get(key));
			            }
		            } catch (JSONException e) { }
		        }
			} catch (JSONException e) {
				Log.i("External Error", "JSON EXCEPTION");
			}
    	}
        
        // Type lists are cleared before loading so each load starts empty, and they are logged
        // once the data is in.
        RuleEngine.resetTypeLists();
        character.loadData(customData);
        RuleEngine.logTypeLists();
    }
    
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Devices whose model string contains G710 get a different theme, set before
        // setContentView so inflated views use it.
        if (android.os.Build.MODEL.contains("G710"))
        	setTheme(R.style.ThinQTheme);
        
        billing = new PremiumManager(this);
        billing.startConnection();
        
        // The creation manager has to exist before loadCustomData, which calls its loadData.
        character = new CreationManager(this, characterData);
        loadCustomData();
        
        setContentView(R.layout.activity_scale); 
        
        dataManager = new CharacterStorageController(this, store, characterData);
        // A negative number means no character is stored, so a new one is created.
        int lastCharacter = store.getCharacterNumber();
        if (lastCharacter >= 0)
        	dataManager.loadCharacter(lastCharacter);
        else
        	dataManager.createNewCharacter();
        
        importHandler = new DriveManager(this);
        
        com.google.android.gms.ads.MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        pager = (ViewPager) findViewById(R.id.pager);
        
        // Get dimensions of screen to resize elements in fragments
        {
	        DisplayMetrics metrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        density  = metrics.density;
        }
        
        // Sizes must be set before the loop below copies them into every page.
        computeFragmentSize();
        
        // Cleared so a recreated activity does not add the pages twice.
        pages.clear();
        // After recreation the fragment manager holds the restored fragments, so the fields must
        // point at those instances for the pager and the links below to use them.
        if (savedInstanceState != null) {
	        defense = (CharacterSheetFragment)this.getSupportFragmentManager().getFragment(savedInstanceState, "defenseFragment");
	        skills = (SkillsFragment)this.getSupportFragmentManager().getFragment(savedInstanceState, "skillsFragment");
	        offense = (OffenseFragment)this.getSupportFragmentManager().getFragment(savedInstanceState, "offenseFragment"); 
	        spells = (SpellsFragment)this.getSupportFragmentManager().getFragment(savedInstanceState, "spellsFragment");
	        equipment = (EquipmentFragment)this.getSupportFragmentManager().getFragment(savedInstanceState, "equipmentFragment");
	        notes = (NotesFragment)this.getSupportFragmentManager().getFragment(savedInstanceState, "notesFragment");
	        mirror1 = (MirrorFragment)this.getSupportFragmentManager().getFragment(savedInstanceState, "mirror1Fragment");
	        mirror2 = (MirrorFragment)this.getSupportFragmentManager().getFragment(savedInstanceState, "mirror2Fragment");
        }
        
        notes.parentSheet = mirror1;
        defense.parentSheet = mirror2;
        
        pages.add(mirror1);
        pages.add(defense);
        pages.add(skills);
        pages.add(offense);
        pages.add(spells);
        pages.add(equipment);
        pages.add(notes);
        pages.add(mirror2);
        
        // Every page gets the same dimensions, sheet and creation manager.
        for (ScaledPageFragment page : pages) {
        	page.screenWidth = screenWidth;
    		page.screenHeight = screenHeight;
    		page.density = density;
    		page.setSheet(characterData);
    		page.setCharacter(character);
        }
        
        // With eight pages, mirror1 copies index 6 (notes) and mirror2 copies index 1 (defense),
        // matching the pages the listener jumps to; capturePending is set on both sources.
        if(pages.size() >= 3) {
        	mirror1.sourceFragment = pages.get(pages.size() - 2);
        	mirror2.sourceFragment = pages.get(1);
        	
        	pages.get(pages.size() - 2).capturePending = true;
        	pages.get(1).capturePending = true;
        }
        
        skills.viewPager = pager;
        notes.viewPager = pager;
        
        pagerAdapter = new SectionAdapter(this.getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // A limit of 7 on each side keeps all eight pages alive, so mirrors and their sources stay
        // built.
        pager.setOffscreenPageLimit(7);
        // Starts on the first real page rather than on a mirror.
        pager.setCurrentItem(1);
        
        pager.addOnPageChangeListener(pageListener);
        
        // listen for when the screen height changes
        pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() { 
        	@Override 
        	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) { 
        		// Only a change in the bottom edge counts as a height change, so horizontal
        		// changes cause no rescale.
        		if (oldBottom != bottom) {
        			updateFragmentHeights(v.getHeight());
        		}
        	} 
        });

		// The first full refresh waits 300 ms after creation.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	refreshAllFragments();
		    }
		}, 300);
    }
    
    public void setCurrentPage(int index)
    {
    	if (pager != null)
    		pager.setCurrentItem(index, true);
    }

    public void showImportExportDialog() {
    	ImportExportDialog importExport = new ImportExportDialog();
    	importExport.setActivity(this);
    	// File name is the character name, an underscore, then the sheet's file suffix.
    	importExport.setFileName(characterData.getCharacterName() + "_" + characterData.getFileSuffix());
    	importExport.show(this.getSupportFragmentManager(), "import_export_dialog");
    }

    public void showPremiumDialog() {
    	// Kept in a field so applyPremiumState can dismiss it after a purchase.
    	premiumDialog = new PremiumDialog();
    	premiumDialog.setListener(billing);
    	premiumDialog.show(this.getSupportFragmentManager(), "premium_dialog");
    }
    
	public void refreshCharacter() {
		if (character != null)
			character.promptCharacterCreator();
	}
	
    public void refreshAllFragments()
    {
    	if (pages != null) {
    		for (ScaledPageFragment page : pages) {
    			page.refreshView();
    		}
    	}
    }
    
    /**
     * Sets the action bar title to the character name, then updates the pages whose pageIndex bits
     * overlap flags.
     */
    public void updateFragmentFlags(int flags)
    {   
    	try {
	    	if (characterData != null)
	    		getSupportActionBar().setTitle(characterData.getCharacterName());
    	} catch (Exception e){}
    	
    	if (pages != null)
    	{
    		// Starts at 1 and stops before the last index, so the two mirrors are skipped here.
    		for (int i=1; i < pages.size() - 1; ++i)
    		{
    			ScaledPageFragment page = pages.get(i);
    			if (null != page)
    			{
    				// Example: a page with pageIndex 0x4 updates when flags is 0x6 but not when it
    				// is 0x3.
    				if((page.pageIndex & flags) > 0)
    					page.updateContent();
    			}
    		}
    		
    		// The 0x200 bit also updates both mirrors, which needs at least four pages.
    		if ((flags & 0x200) > 0 && pages.size() >= 4)
    		{
    			if (pages.get(0) != null)
    				pages.get(0).updateContent();
    			if (pages.get(pages.size()-1) != null)
    				pages.get(pages.size()-1).updateContent();
    		}
    	}
    }
    
    /**
     * Each page height is the pager height divided by that page's fitScale. Example: 1200 px at
     * fitScale 1.5 gives 800.
     */
    public void updateFragmentHeights(int pagerHeight)
    {
    	for (ScaledPageFragment page : pages) {
    		if (page != null)
    			page.setPageHeight(Math.round(pagerHeight / page.fitScale));
    	}
    }
    
    private ViewPager.OnPageChangeListener pageListener
            = new ViewPager.OnPageChangeListener()
	{
		@Override
        public void onPageScrollStateChanged(int state) 
	    {
            // Once scrolling stops on a mirror, the pager jumps without animation to the real page
            // it copies: index 0 goes to size-2 and the last index to 1. Every page is refreshed
            // on each idle state.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
            	if(pager.getCurrentItem() == 0)
            		pager.setCurrentItem(pages.size()-2, false);
            	else if(pager.getCurrentItem() == pages.size()-1)
            		pager.setCurrentItem(1, false);
				refreshAllFragments();
            }
        }

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
            // Hides the soft keyboard of the page at the left edge of the scroll, which is the
            // page being left when scrolling forward.
            if (position < 1)
            {
            	pages.get(position).hideKeyboard();
            }
            else
            	pages.get(position).hideKeyboard();
		}

		@Override
		public void onPageSelected(int position) {
		}
    };
    
    /**
     * Serves the pages list in order, so the list has to be complete before the adapter is set.
     */
    private class SectionAdapter extends FragmentPagerAdapter
    {
        public SectionAdapter(FragmentManager fm)
        {
            super(fm);
        }
    	
        @Override
        public int getCount()
        {
            return pages.size();
        }
    
        @Override
        public Fragment getItem(int position)
        {
            return pages.get(position);
        }
    }
    
    
    /**
     * Every touch goes to the pager before normal dispatch; any error is swallowed and the event
     * is reported as unhandled.
     */
    @Override
    public boolean dispatchTouchEvent (MotionEvent event)
    {
    	try {
	        this.pager.onTouchEvent(event);
	        return super.dispatchTouchEvent(event);
    	} catch (Throwable ex) {}
    	
    	return false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data)
    {
    	// Request codes 100 to 199 go to the import handler: 101 / 100 is 1, while 99 / 100 is 0.
    	if (requestCode/100 == 1 && importHandler != null) {
    		importHandler.onActivityResult(requestCode, resultCode, data);
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        getSupportFragmentManager().putFragment(outState, "defenseFragment", defense);
        getSupportFragmentManager().putFragment(outState, "skillsFragment", skills);
        getSupportFragmentManager().putFragment(outState, "offenseFragment", offense);
        getSupportFragmentManager().putFragment(outState, "spellsFragment", spells);
        getSupportFragmentManager().putFragment(outState, "equipmentFragment", equipment);
        getSupportFragmentManager().putFragment(outState, "notesFragment", notes);
        getSupportFragmentManager().putFragment(outState, "mirror1Fragment", mirror1);
        getSupportFragmentManager().putFragment(outState, "mirror2Fragment", mirror2);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Saves on every pause, so leaving the app keeps the current edits.
		if (dataManager != null)
			dataManager.saveCharacter();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        
        // The current factory is kept so the new factory can hand item views to it.
        final LayoutInflater.Factory originalFactory = getLayoutInflater().getFactory();
        try
        {
            // LayoutInflater refuses a second setFactory once its private mFactorySet flag is
            // true, so the flag is cleared by reflection; any failure leaves the menu styled as
            // is.
            Field mFactorySet = LayoutInflater.class.getDeclaredField("mFactorySet");
            mFactorySet.setAccessible(true);
            LayoutInflater layoutInflater = getLayoutInflater();
            mFactorySet.setBoolean(layoutInflater, false);
            getLayoutInflater().setFactory(new LayoutInflater.Factory()
                    {
                        @Override
                        public View onCreateView(String name, Context context, AttributeSet attrs)
                        {
                            // Only icon menu item views are intercepted; any other name returns
                            // null, which leaves creation to the inflater.
                            if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView"))
                            {
                                try
                                {
                                    // use the default inflater UNLESS we have an original factory then use that
                                    final View view = LayoutInflater.from(context).createView(name, null, attrs);
                                    // Uses the original factory's view when that factory exists,
                                    // otherwise the view just created.
                                    final View itemView = originalFactory != null ? originalFactory.onCreateView(name, context, attrs) : view;
                                    // The sans-serif font is applied in a later message-loop pass,
                                    // after the inflater has returned the view.
                                    new Handler().post(new Runnable(){
                                        @Override
                                        public void run()
                                        {
                                        	try
                                        	{
	                                        	Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	                                            ((TextView) itemView).setTypeface(font);
                                        	} catch (Throwable e) {}
                                        }
                                    } );
                                    return itemView;
                                }
                                catch (InflateException e) {}
                                catch (ClassNotFoundException e) {}
                            }
                            return null;
                        }
                    });
        }
        catch (Exception e) {}

        // Shows the first menu item only when a creation manager exists and premium is off.
        MenuItem premiumItem = menu.getItem(0);
        premiumItem.setVisible(character != null && !character.showAll);
        
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    switch (item.getItemId())
	    {	
        case R.id.action_premium:
        	showPremiumDialog();
            break;
        case R.id.action_character:
        	if (dataManager != null)
        		dataManager.showCharacterSelector();
        	break;
        case R.id.action_delete:
        	dataManager.confirmDeleteCharacter(characterData.getSelectedIndex(), characterData.getCharacterName(), null);
        	break;
        // Levelling up needs premium; otherwise the premium dialog opens.
        case R.id.action_level:
        	if (character != null && character.showAll)
        		character.levelUp();
        	else
        		showPremiumDialog();
        	break;
        case R.id.action_export:
        	showImportExportDialog();
        	break;
        case R.id.action_restore:	
        	if (dataManager != null)
        		dataManager.showBackupSelector();
        	break;
        case R.id.action_about:
        	AboutDialogFragment about = new AboutDialogFragment();
        	about.setPremium(character != null && character.showAll);
        	about.show(this.getSupportFragmentManager(), "about_dialog");
        	break;
	    }
	    // Every item is still passed to the base class.
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem premiumItem = menu.findItem(R.id.action_premium);
        // Here the premium entry also shows when there is no creation manager.
        premiumItem.setVisible(character == null || !character.showAll);
        
		MenuItem settingsItem = menu.findItem(R.id.action_settings);
		// These entries are disabled, and the settings and rest icons are dimmed to alpha 130 of
		// 255.
		settingsItem.setEnabled(false);
		settingsItem.getIcon().setAlpha(130);
		
		MenuItem restItem = menu.findItem(R.id.action_rest);
		restItem.setEnabled(false);
		restItem.getIcon().setAlpha(130);
		
		MenuItem customItem = menu.findItem(R.id.action_custom);
		customItem.setEnabled(false);
		
		MenuItem helpItem = menu.findItem(R.id.action_help);
		helpItem.setEnabled(false);
		
	    return super.onPrepareOptionsMenu(menu);
	}
}
