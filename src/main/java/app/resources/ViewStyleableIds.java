/*
 * Pairs int arrays with int constants that give positions inside them. Every field is final and is
 * set in one static block, which runs on first use of the class. Since no field is set at its
 * declaration, none is a compile-time constant, and none can be a switch case label. A constant is
 * valid only for the array its name starts with, because one value can sit at different positions
 * in different arrays: attrIdsSet positions 3 to 8 hold what toolbarAttrs holds at 5 to 10. Every
 * array lists its values in ascending order, so inserting one shifts every later position.
 */
package app.resources;

// Styled attribute id arrays and the index of each attribute inside its array.
public final class ViewStyleableIds
{
	/**
	 * Has 29 entries, so valid indices run from 0 to 28, and attrIdsSetIndex28 reads the last
	 * value, 2130969367.
	 */
	public static final int[] attrIdsSet;

	/**
	 * attrIdsSubset[2] is 2130968724, a value attrIdsSet does not contain, while 2130968856 sits
	 * at attrIdsSubset[3] but at attrIdsSet[13]. Indices from one of these two arrays must not be
	 * used on the other.
	 */
	public static final int attrIdsSubsetIndex2;
	
	/**
	 * windowThemeAttrs has 121 entries, indices 0 to 120, and the constants from 110 to 120 name
	 * its last eleven slots. Index 115 reads 2130969455 and index 120 reads the final value,
	 * 2130969460.
	 */
	public static final int windowThemeAttrsIndex115;
	
	/**
	 * menuItemAttrs has 23 entries and every position from 0 to 22 has a constant here; index 8
	 * reads 16843234.
	 */
	public static final int menuItemAttrsIndex8;
	
	public static final int toolbarAttrsIndex24;
	
	public static final int attrIdsSubsetIndex3;
	
	public static final int windowThemeAttrsIndex116;
	
	public static final int menuItemAttrsIndex9;
	
	public static final int toolbarAttrsIndex25;
	
	public static final int attrIdsSubsetIndex4;
	
	public static final int windowThemeAttrsIndex117;
	
	public static final int menuItemAttrsIndex10;
	
	/**
	 * switchAttrs has 14 entries and each position from 0 to 13 has a constant. Index 2 reads
	 * 16843074, the same value thumbAttrs holds at index 0.
	 */
	public static final int switchAttrsIndex0;
	
	public static final int toolbarAttrsIndex26;
	
	public static final int attrIdsSubsetIndex5;
	
	public static final int windowThemeAttrsIndex118;
	
	public static final int menuItemAttrsIndex11;
	
	public static final int switchAttrsIndex1;
	
	public static final int toolbarAttrsIndex27;
	
	public static final int windowThemeAttrsIndex119;
	
	public static final int menuItemAttrsIndex12;
	
	public static final int switchAttrsIndex2;
	
	public static final int toolbarAttrsIndex28;
	
	/**
	 * Position 120 is the last valid windowThemeAttrs slot, so a constant of 121 would throw
	 * ArrayIndexOutOfBoundsException when read.
	 */
	public static final int windowThemeAttrsIndex120;
	
	public static final int menuItemAttrsIndex13;
	
	public static final int switchAttrsIndex3;
	
	/**
	 * layoutAttrs has eight entries, and positions 0 to 7 all have constants. Index 0 reads
	 * 16842994, which viewStubAttrs holds at index 1.
	 */
	public static final int layoutAttrsIndex0;
	
	public static final int menuItemAttrsIndex14;
	
	public static final int switchAttrsIndex4;
	
	/**
	 * themedViewAttrs has five entries, but only positions 0 and 4 are named; index 4 reads its
	 * last value, 2130969346.
	 */
	public static final int themedViewAttrsIndex0;
	
	public static final int layoutAttrsIndex1;
	
	/**
	 * singleAttrIds has one entry, so 0 is its only valid index.
	 */
	public static final int singleAttrIdsIndex0;
	
	public static final int menuItemAttrsIndex15;
	
	public static final int switchAttrsIndex5;
	
	public static final int themedViewAttrsIndex4;
	
	public static final int layoutAttrsIndex2;
	
	public static final int menuItemAttrsIndex16;
	
	public static final int switchAttrsIndex6;
	
	public static final int layoutAttrsIndex3;
	
	public static final int menuItemAttrsIndex17;
	
	public static final int switchAttrsIndex7;
	
	/**
	 * backgroundTintAttrs and buttonAttrs each have three entries, and positions 0 to 2 of both
	 * are named.
	 */
	public static final int backgroundTintAttrsIndex0;
	
	public static final int layoutAttrsIndex4;
	
	public static final int buttonAttrsIndex0;
	
	public static final int menuItemAttrsIndex18;
	
	public static final int switchAttrsIndex8;
	
	public static final int backgroundTintAttrsIndex1;
	
	public static final int layoutAttrsIndex5;
	
	public static final int buttonAttrsIndex1;
	
	public static final int menuItemAttrsIndex19;
	
	public static final int switchAttrsIndex9;
	
	public static final int backgroundTintAttrsIndex2;
	
	public static final int layoutAttrsIndex6;
	
	public static final int buttonAttrsIndex2;
	
	public static final int menuItemAttrsIndex20;
	
	public static final int switchAttrsIndex10;
	
	public static final int layoutAttrsIndex7;
	
	public static final int menuItemAttrsIndex21;
	
	public static final int switchAttrsIndex11;
	
	/**
	 * viewStubAttrs[0] is 16842960, the same value as menuGroupAttrs[1], menuItemAttrs[2] and
	 * animatedStateListItemAttrs[0]. Because the position differs per array, each read must use
	 * the constant with the matching prefix.
	 */
	public static final int viewStubAttrsIndex0;
	
	public static final int menuItemAttrsIndex22;
	
	public static final int switchAttrsIndex12;
	
	public static final int viewStubAttrsIndex1;
	
	public static final int switchAttrsIndex13;
	
	public static final int viewStubAttrsIndex2;
	
	/**
	 * menuViewAttrs has nine entries and only positions 1, 5, 7 and 8 are named; index 8 reads the
	 * last value, 2130969275.
	 */
	public static final int menuViewAttrsIndex1;
	
	public static final int menuViewAttrsIndex5;
	
	/**
	 * textAppearanceAttrs has 13 entries, named at positions 0 to 3 and 6 to 12. Index 11 reads
	 * 2130968841, which textViewAttrs holds at index 7, and index 12 reads 2130969317, which
	 * textViewAttrs holds at index 10.
	 */
	public static final int textAppearanceAttrsIndex0;
	
	/**
	 * imageAttrs has four entries. Positions 1 to 3 are named here, and index 3 is its last value,
	 * 2130969355.
	 */
	public static final int imageAttrsIndex1;
	
	public static final int menuViewAttrsIndex7;
	
	public static final int textAppearanceAttrsIndex1;
	
	public static final int imageAttrsIndex2;
	
	public static final int menuViewAttrsIndex8;
	
	public static final int textAppearanceAttrsIndex2;
	
	public static final int imageAttrsIndex3;
	
	public static final int textAppearanceAttrsIndex3;
	
	/**
	 * linearLayoutAttrs has nine entries, all named from 0 to 8.
	 */
	public static final int linearLayoutAttrsIndex0;
	
	/**
	 * popupWindowAttrs has three entries, named at 0 and 2. Index 0 reads 16843126, which
	 * spinnerAttrs holds at index 1.
	 */
	public static final int popupWindowAttrsIndex0;
	
	public static final int textAppearanceAttrsIndex6;
	
	/**
	 * thumbAttrs has four entries, all named from 0 to 3.
	 */
	public static final int thumbAttrsIndex0;
	
	public static final int linearLayoutAttrsIndex1;
	
	public static final int popupWindowAttrsIndex2;
	
	public static final int textAppearanceAttrsIndex7;
	
	public static final int thumbAttrsIndex1;
	
	public static final int linearLayoutAttrsIndex2;
	
	public static final int textAppearanceAttrsIndex8;
	
	public static final int thumbAttrsIndex2;
	
	public static final int linearLayoutAttrsIndex3;
	
	public static final int textAppearanceAttrsIndex9;
	
	public static final int thumbAttrsIndex3;
	
	public static final int linearLayoutAttrsIndex4;
	
	/**
	 * spacedPairAttrIds has two entries, and both are named.
	 */
	public static final int spacedPairAttrIdsIndex0;
	
	public static final int textAppearanceAttrsIndex10;
	
	public static final int linearLayoutAttrsIndex5;
	
	public static final int spacedPairAttrIdsIndex1;
	
	public static final int textAppearanceAttrsIndex11;
	
	public static final int attrIdsSetIndex0;
	
	/**
	 * compoundDrawableAttrs has seven entries, all named from 0 to 6. Index 0 reads 16842804, the
	 * same value as textViewAttrs[0].
	 */
	public static final int compoundDrawableAttrsIndex0;
	
	public static final int linearLayoutAttrsIndex6;
	
	public static final int textAppearanceAttrsIndex12;
	
	public static final int attrIdsSetIndex1;
	
	public static final int compoundDrawableAttrsIndex1;
	
	public static final int linearLayoutAttrsIndex7;
	
	/**
	 * searchViewAttrs has 17 entries, and every position from 0 to 16 has a constant.
	 */
	public static final int searchViewAttrsIndex0;
	
	public static final int attrIdsSetIndex2;
	
	public static final int compoundDrawableAttrsIndex2;
	
	public static final int linearLayoutAttrsIndex8;
	
	public static final int searchViewAttrsIndex1;
	
	/**
	 * toolbarAttrs has 29 entries, and positions 0 and 2 through 28 are named. toolbarAttrs[0]
	 * holds 16842927, the same value as linearLayoutAttrs[0].
	 */
	public static final int toolbarAttrsIndex0;
	
	public static final int attrIdsSetIndex3;
	
	public static final int compoundDrawableAttrsIndex3;
	
	public static final int searchViewAttrsIndex2;
	
	public static final int toolbarAttrsIndex2;
	
	public static final int attrIdsSetIndex7;
	
	public static final int compoundDrawableAttrsIndex4;
	
	/**
	 * linearLayoutParamsAttrs has four entries, named at 0 and 3. Index 0 reads 16842931, which is
	 * the sole value of layoutGravityAttrs and also layoutGravityStyleAttrs[0].
	 */
	public static final int linearLayoutParamsAttrsIndex0;
	
	public static final int searchViewAttrsIndex3;
	
	public static final int toolbarAttrsIndex3;
	
	public static final int attrIdsSetIndex9;
	
	public static final int compoundDrawableAttrsIndex5;
	
	public static final int linearLayoutParamsAttrsIndex3;
	
	public static final int searchViewAttrsIndex4;
	
	public static final int toolbarAttrsIndex4;
	
	public static final int attrIdsSetIndex10;
	
	public static final int compoundDrawableAttrsIndex6;
	
	public static final int searchViewAttrsIndex5;
	
	public static final int toolbarAttrsIndex5;
	
	public static final int attrIdsSetIndex12;
	
	/**
	 * dropDownOffsetAttrs has two entries, and both are named.
	 */
	public static final int dropDownOffsetAttrsIndex0;
	
	public static final int searchViewAttrsIndex6;
	
	public static final int toolbarAttrsIndex6;
	
	public static final int attrIdsSetIndex13;
	
	/**
	 * textViewAttrs has 11 entries. Positions 1 to 6, 8 and 9 are named, and index 9 reads
	 * 2130969004.
	 */
	public static final int textViewAttrsIndex1;
	
	public static final int dropDownOffsetAttrsIndex1;
	
	public static final int searchViewAttrsIndex7;
	
	public static final int toolbarAttrsIndex7;
	
	public static final int attrIdsSetIndex14;
	
	public static final int textViewAttrsIndex2;
	
	public static final int searchViewAttrsIndex8;
	
	public static final int toolbarAttrsIndex8;
	
	public static final int attrIdsSetIndex15;
	
	public static final int textViewAttrsIndex3;
	
	/**
	 * menuGroupAttrs has six entries, all named from 0 to 5.
	 */
	public static final int menuGroupAttrsIndex0;
	
	public static final int searchViewAttrsIndex9;
	
	public static final int toolbarAttrsIndex9;
	
	public static final int attrIdsSetIndex17;
	
	public static final int textViewAttrsIndex4;
	
	public static final int menuGroupAttrsIndex1;
	
	public static final int searchViewAttrsIndex10;
	
	public static final int toolbarAttrsIndex10;
	
	public static final int attrIdsSetIndex20;
	
	public static final int textViewAttrsIndex5;
	
	public static final int menuGroupAttrsIndex2;
	
	public static final int searchViewAttrsIndex11;
	
	public static final int toolbarAttrsIndex11;
	
	public static final int attrIdsSetIndex22;
	
	public static final int textViewAttrsIndex6;
	
	public static final int menuGroupAttrsIndex3;
	
	public static final int searchViewAttrsIndex12;
	
	public static final int toolbarAttrsIndex12;
	
	public static final int attrIdsSetIndex25;
	
	public static final int textViewAttrsIndex8;
	
	public static final int menuGroupAttrsIndex4;
	
	public static final int searchViewAttrsIndex13;
	
	public static final int toolbarAttrsIndex13;
	
	public static final int attrIdsSetIndex26;
	
	public static final int textViewAttrsIndex9;
	
	public static final int menuGroupAttrsIndex5;
	
	public static final int searchViewAttrsIndex14;
	
	public static final int toolbarAttrsIndex14;
	
	public static final int attrIdsSetIndex27;
	
	public static final int searchViewAttrsIndex15;
	
	public static final int toolbarAttrsIndex15;
	
	public static final int attrIdsSetIndex28;
	
	public static final int windowThemeAttrsIndex0;
	
	public static final int menuItemAttrsIndex0;
	
	public static final int searchViewAttrsIndex16;
	
	public static final int toolbarAttrsIndex16;
	
	public static final int windowThemeAttrsIndex1;
	
	public static final int menuItemAttrsIndex1;
	
	public static final int toolbarAttrsIndex17;
	
	/**
	 * layoutGravityAttrs and minWidthAttrs each hold one value, so index 0 is the only valid
	 * position in either.
	 */
	public static final int layoutGravityAttrsIndex0;
	
	public static final int windowThemeAttrsIndex80;
	
	public static final int menuItemAttrsIndex2;
	
	/**
	 * spinnerAttrs has five entries, all named from 0 to 4. Index 4 reads 2130969101, which
	 * attrIdsSet holds at index 22 and toolbarAttrs holds at index 16.
	 */
	public static final int spinnerAttrsIndex0;
	
	public static final int toolbarAttrsIndex18;
	
	public static final int windowThemeAttrsIndex110;
	
	public static final int menuItemAttrsIndex3;
	
	public static final int spinnerAttrsIndex1;
	
	public static final int toolbarAttrsIndex19;
	
	public static final int minWidthAttrsIndex0;
	
	public static final int windowThemeAttrsIndex111;
	
	public static final int menuItemAttrsIndex4;
	
	public static final int spinnerAttrsIndex2;
	
	public static final int toolbarAttrsIndex20;
	
	public static final int windowThemeAttrsIndex112;
	
	public static final int menuItemAttrsIndex5;
	
	public static final int spinnerAttrsIndex3;
	
	public static final int toolbarAttrsIndex21;
	
	public static final int windowThemeAttrsIndex113;
	
	public static final int menuItemAttrsIndex6;
	
	public static final int spinnerAttrsIndex4;
	
	public static final int toolbarAttrsIndex22;
	
	/**
	 * attrIdsSubset has six entries, and positions 0 and 2 to 5 are named.
	 */
	public static final int attrIdsSubsetIndex0;
	
	public static final int windowThemeAttrsIndex114;
	
	public static final int menuItemAttrsIndex7;
	
	public static final int toolbarAttrsIndex23;
	
	
	public static final int[] layoutGravityAttrs;
	
	public static final int[] minWidthAttrs;
	
	/**
	 * Has length zero, so it has no valid index and no constant here refers to it; any element
	 * read throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] emptyAttrs;
	
	public static final int[] attrIdsSubset;
	
	/**
	 * pairedAttrIds and otherPairedAttrIds each hold two values. Like several arrays below, they
	 * have no index constants, so reading them needs literal positions.
	 */
	public static final int[] pairedAttrIds;
	
	public static final int[] layoutAttrs;
	
	/**
	 * Holds the same six values in the same order as stateListDrawableAttrs. Each array is built
	 * by its own array expression, so writing into one does not change the other.
	 */
	public static final int[] animatedStateListDrawableAttrs;
	
	public static final int[] animatedStateListItemAttrs;
	
	/**
	 * Its first value, 16843161, is also animatedStateListItemAttrs[1] and the only value of
	 * stateListItemAttrs.
	 */
	public static final int[] animatedStateListTransitionAttrs;
	
	public static final int[] imageAttrs;
	
	public static final int[] thumbAttrs;
	
	public static final int[] compoundDrawableAttrs;
	
	public static final int[] textViewAttrs;
	
	public static final int[] windowThemeAttrs;
	
	public static final int[] singleAttrIds;
	
	/**
	 * Shares its first value, 16843173, with gradientStopAttrs[0].
	 */
	public static final int[] colorAlphaAttrs;
	
	public static final int[] buttonAttrs;
	
	public static final int[] otherPairedAttrIds;
	
	public static final int[] layoutGravityStyleAttrs;
	
	public static final int[] groupedAttrIds;
	
	/**
	 * Holds six adjacent integers, 2130968842 through 2130968847.
	 */
	public static final int[] consecutiveAttrIds;
	
	public static final int[] fontAttrs;
	
	/**
	 * gradientAttrs has 12 entries and fontAttrs has ten, and neither has index constants.
	 */
	public static final int[] gradientAttrs;
	
	public static final int[] gradientStopAttrs;
	
	public static final int[] linearLayoutAttrs;
	
	public static final int[] linearLayoutParamsAttrs;
	
	public static final int[] dropDownOffsetAttrs;
	
	public static final int[] menuGroupAttrs;
	
	public static final int[] menuItemAttrs;
	
	public static final int[] menuViewAttrs;
	
	public static final int[] popupWindowAttrs;
	
	public static final int[] otherSingleAttrIds;
	
	public static final int[] spacedPairAttrIds;
	
	public static final int[] searchViewAttrs;
	
	public static final int[] spinnerAttrs;
	
	public static final int[] stateListDrawableAttrs;
	
	public static final int[] stateListItemAttrs;
	
	public static final int[] switchAttrs;
	
	public static final int[] textAppearanceAttrs;
	
	public static final int[] toolbarAttrs;
	
	public static final int[] themedViewAttrs;
	
	public static final int[] backgroundTintAttrs;
	
	public static final int[] viewStubAttrs;
	
	static
	{
		// Index constants are set first and the arrays after. No array expression reads a
		// constant, so the order of the two groups does not matter, but each constant must equal
		// the position of the value it names in the array built below. Other classes read these
		// fields at run time, so changing a number here reaches them without recompiling them.
		attrIdsSubsetIndex2 = 2;
		windowThemeAttrsIndex115 = 115;
		menuItemAttrsIndex8 = 8;
		toolbarAttrsIndex24 = 24;
		attrIdsSubsetIndex3 = 3;
		windowThemeAttrsIndex116 = 116;
		menuItemAttrsIndex9 = 9;
		toolbarAttrsIndex25 = 25;
		attrIdsSubsetIndex4 = 4;
		windowThemeAttrsIndex117 = 117;
		menuItemAttrsIndex10 = 10;
		switchAttrsIndex0 = 0;
		toolbarAttrsIndex26 = 26;
		attrIdsSubsetIndex5 = 5;
		windowThemeAttrsIndex118 = 118;
		menuItemAttrsIndex11 = 11;
		switchAttrsIndex1 = 1;
		toolbarAttrsIndex27 = 27;
		windowThemeAttrsIndex119 = 119;
		menuItemAttrsIndex12 = 12;
		switchAttrsIndex2 = 2;
		toolbarAttrsIndex28 = 28;
		windowThemeAttrsIndex120 = 120;
		menuItemAttrsIndex13 = 13;
		switchAttrsIndex3 = 3;
		layoutAttrsIndex0 = 0;
		menuItemAttrsIndex14 = 14;
		switchAttrsIndex4 = 4;
		themedViewAttrsIndex0 = 0;
		layoutAttrsIndex1 = 1;
		singleAttrIdsIndex0 = 0;
		menuItemAttrsIndex15 = 15;
		switchAttrsIndex5 = 5;
		themedViewAttrsIndex4 = 4;
		layoutAttrsIndex2 = 2;
		menuItemAttrsIndex16 = 16;
		switchAttrsIndex6 = 6;
		layoutAttrsIndex3 = 3;
		menuItemAttrsIndex17 = 17;
		switchAttrsIndex7 = 7;
		backgroundTintAttrsIndex0 = 0;
		layoutAttrsIndex4 = 4;
		buttonAttrsIndex0 = 0;
		menuItemAttrsIndex18 = 18;
		switchAttrsIndex8 = 8;
		backgroundTintAttrsIndex1 = 1;
		layoutAttrsIndex5 = 5;
		buttonAttrsIndex1 = 1;
		menuItemAttrsIndex19 = 19;
		switchAttrsIndex9 = 9;
		backgroundTintAttrsIndex2 = 2;
		layoutAttrsIndex6 = 6;
		buttonAttrsIndex2 = 2;
		menuItemAttrsIndex20 = 20;
		switchAttrsIndex10 = 10;
		layoutAttrsIndex7 = 7;
		menuItemAttrsIndex21 = 21;
		switchAttrsIndex11 = 11;
		viewStubAttrsIndex0 = 0;
		menuItemAttrsIndex22 = 22;
		switchAttrsIndex12 = 12;
		viewStubAttrsIndex1 = 1;
		switchAttrsIndex13 = 13;
		viewStubAttrsIndex2 = 2;
		menuViewAttrsIndex1 = 1;
		menuViewAttrsIndex5 = 5;
		textAppearanceAttrsIndex0 = 0;
		imageAttrsIndex1 = 1;
		menuViewAttrsIndex7 = 7;
		textAppearanceAttrsIndex1 = 1;
		imageAttrsIndex2 = 2;
		menuViewAttrsIndex8 = 8;
		textAppearanceAttrsIndex2 = 2;
		imageAttrsIndex3 = 3;
		textAppearanceAttrsIndex3 = 3;
		linearLayoutAttrsIndex0 = 0;
		popupWindowAttrsIndex0 = 0;
		textAppearanceAttrsIndex6 = 6;
		thumbAttrsIndex0 = 0;
		linearLayoutAttrsIndex1 = 1;
		popupWindowAttrsIndex2 = 2;
		textAppearanceAttrsIndex7 = 7;
		thumbAttrsIndex1 = 1;
		linearLayoutAttrsIndex2 = 2;
		textAppearanceAttrsIndex8 = 8;
		thumbAttrsIndex2 = 2;
		linearLayoutAttrsIndex3 = 3;
		textAppearanceAttrsIndex9 = 9;
		thumbAttrsIndex3 = 3;
		linearLayoutAttrsIndex4 = 4;
		spacedPairAttrIdsIndex0 = 0;
		textAppearanceAttrsIndex10 = 10;
		linearLayoutAttrsIndex5 = 5;
		spacedPairAttrIdsIndex1 = 1;
		textAppearanceAttrsIndex11 = 11;
		attrIdsSetIndex0 = 0;
		compoundDrawableAttrsIndex0 = 0;
		linearLayoutAttrsIndex6 = 6;
		textAppearanceAttrsIndex12 = 12;
		attrIdsSetIndex1 = 1;
		compoundDrawableAttrsIndex1 = 1;
		linearLayoutAttrsIndex7 = 7;
		searchViewAttrsIndex0 = 0;
		attrIdsSetIndex2 = 2;
		compoundDrawableAttrsIndex2 = 2;
		linearLayoutAttrsIndex8 = 8;
		searchViewAttrsIndex1 = 1;
		toolbarAttrsIndex0 = 0;
		attrIdsSetIndex3 = 3;
		compoundDrawableAttrsIndex3 = 3;
		searchViewAttrsIndex2 = 2;
		toolbarAttrsIndex2 = 2;
		attrIdsSetIndex7 = 7;
		compoundDrawableAttrsIndex4 = 4;
		linearLayoutParamsAttrsIndex0 = 0;
		searchViewAttrsIndex3 = 3;
		toolbarAttrsIndex3 = 3;
		attrIdsSetIndex9 = 9;
		compoundDrawableAttrsIndex5 = 5;
		linearLayoutParamsAttrsIndex3 = 3;
		searchViewAttrsIndex4 = 4;
		toolbarAttrsIndex4 = 4;
		attrIdsSetIndex10 = 10;
		compoundDrawableAttrsIndex6 = 6;
		searchViewAttrsIndex5 = 5;
		toolbarAttrsIndex5 = 5;
		attrIdsSetIndex12 = 12;
		dropDownOffsetAttrsIndex0 = 0;
		searchViewAttrsIndex6 = 6;
		toolbarAttrsIndex6 = 6;
		attrIdsSetIndex13 = 13;
		textViewAttrsIndex1 = 1;
		dropDownOffsetAttrsIndex1 = 1;
		searchViewAttrsIndex7 = 7;
		toolbarAttrsIndex7 = 7;
		attrIdsSetIndex14 = 14;
		textViewAttrsIndex2 = 2;
		searchViewAttrsIndex8 = 8;
		toolbarAttrsIndex8 = 8;
		attrIdsSetIndex15 = 15;
		textViewAttrsIndex3 = 3;
		menuGroupAttrsIndex0 = 0;
		searchViewAttrsIndex9 = 9;
		toolbarAttrsIndex9 = 9;
		attrIdsSetIndex17 = 17;
		textViewAttrsIndex4 = 4;
		menuGroupAttrsIndex1 = 1;
		searchViewAttrsIndex10 = 10;
		toolbarAttrsIndex10 = 10;
		attrIdsSetIndex20 = 20;
		textViewAttrsIndex5 = 5;
		menuGroupAttrsIndex2 = 2;
		searchViewAttrsIndex11 = 11;
		toolbarAttrsIndex11 = 11;
		attrIdsSetIndex22 = 22;
		textViewAttrsIndex6 = 6;
		menuGroupAttrsIndex3 = 3;
		searchViewAttrsIndex12 = 12;
		toolbarAttrsIndex12 = 12;
		attrIdsSetIndex25 = 25;
		textViewAttrsIndex8 = 8;
		menuGroupAttrsIndex4 = 4;
		searchViewAttrsIndex13 = 13;
		toolbarAttrsIndex13 = 13;
		attrIdsSetIndex26 = 26;
		textViewAttrsIndex9 = 9;
		menuGroupAttrsIndex5 = 5;
		searchViewAttrsIndex14 = 14;
		toolbarAttrsIndex14 = 14;
		attrIdsSetIndex27 = 27;
		searchViewAttrsIndex15 = 15;
		toolbarAttrsIndex15 = 15;
		attrIdsSetIndex28 = 28;
		windowThemeAttrsIndex0 = 0;
		menuItemAttrsIndex0 = 0;
		searchViewAttrsIndex16 = 16;
		toolbarAttrsIndex16 = 16;
		windowThemeAttrsIndex1 = 1;
		menuItemAttrsIndex1 = 1;
		toolbarAttrsIndex17 = 17;
		layoutGravityAttrsIndex0 = 0;
		windowThemeAttrsIndex80 = 80;
		menuItemAttrsIndex2 = 2;
		spinnerAttrsIndex0 = 0;
		toolbarAttrsIndex18 = 18;
		windowThemeAttrsIndex110 = 110;
		menuItemAttrsIndex3 = 3;
		spinnerAttrsIndex1 = 1;
		toolbarAttrsIndex19 = 19;
		minWidthAttrsIndex0 = 0;
		windowThemeAttrsIndex111 = 111;
		menuItemAttrsIndex4 = 4;
		spinnerAttrsIndex2 = 2;
		toolbarAttrsIndex20 = 20;
		windowThemeAttrsIndex112 = 112;
		menuItemAttrsIndex5 = 5;
		spinnerAttrsIndex3 = 3;
		toolbarAttrsIndex21 = 21;
		windowThemeAttrsIndex113 = 113;
		menuItemAttrsIndex6 = 6;
		spinnerAttrsIndex4 = 4;
		toolbarAttrsIndex22 = 22;
		attrIdsSubsetIndex0 = 0;
		windowThemeAttrsIndex114 = 114;
		menuItemAttrsIndex7 = 7;
		toolbarAttrsIndex23 = 23;
		// The four lines hold 8, 8, 8 and 5 values, which gives the 29 entries that
		// attrIdsSetIndex0 to attrIdsSetIndex28 address.
		attrIdsSet = new int[]{2130968631, 2130968632, 2130968633, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750,
				2130968751, 2130968767, 2130968777, 2130968778, 2130968801, 2130968856, 2130968861, 2130968871,
				2130968872, 2130968874, 2130968889, 2130968913, 2130969018, 2130969045, 2130969101, 2130969105,
				2130969106, 2130969277, 2130969280, 2130969356, 2130969367};
		layoutGravityAttrs = new int[]{16842931};
		minWidthAttrs = new int[]{16843071};
		emptyAttrs = new int[0];
		attrIdsSubset = new int[]{2130968631, 2130968632, 2130968724, 2130968856, 2130969280, 2130969367};
		pairedAttrIds = new int[]{2130968814, 2130968895};
		layoutAttrs = new int[]{16842994, 2130968678, 2130968679, 2130969009, 2130969010, 2130969036, 2130969174, 2130969179};
		animatedStateListDrawableAttrs = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
		animatedStateListItemAttrs = new int[]{16842960, 16843161};
		animatedStateListTransitionAttrs = new int[]{16843161, 16843849, 16843850, 16843851};
		imageAttrs = new int[]{16843033, 2130969197, 2130969354, 2130969355};
		thumbAttrs = new int[]{16843074, 2130969351, 2130969352, 2130969353};
		compoundDrawableAttrs = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
		// Lines of 8 and 3 values give 11 entries, with indices 0 to 10.
		textViewAttrs = new int[]{16842804, 2130968625, 2130968626, 2130968627, 2130968628, 2130968629, 2130968836, 2130968841,
				2130968923, 2130969004, 2130969317};
		// Fifteen full lines of eight values plus one more make 121 entries, and index 120 is the
		// lone 2130969460 on the last line.
		windowThemeAttrs = new int[]{16842839, 16842926, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582,
				2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591,
				2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599,
				2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607,
				2130968610, 2130968613, 2130968614, 2130968615, 2130968616, 2130968624, 2130968657, 2130968672,
				2130968673, 2130968674, 2130968675, 2130968676, 2130968680, 2130968681, 2130968693, 2130968698,
				2130968730, 2130968731, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737,
				2130968738, 2130968740, 2130968758, 2130968773, 2130968774, 2130968775, 2130968782, 2130968784,
				2130968793, 2130968794, 2130968798, 2130968799, 2130968800, 2130968871, 2130968883, 2130969007,
				2130969008, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969017,
				2130969082, 2130969083, 2130969084, 2130969100, 2130969102, 2130969129, 2130969130, 2130969131,
				2130969132, 2130969157, 2130969158, 2130969161, 2130969162, 2130969194, 2130969195, 2130969285,
				2130969328, 2130969329, 2130969330, 2130969331, 2130969333, 2130969334, 2130969335, 2130969336,
				2130969341, 2130969342, 2130969410, 2130969411, 2130969412, 2130969413, 2130969443, 2130969451,
				2130969452, 2130969453, 2130969454, 2130969455, 2130969456, 2130969457, 2130969458, 2130969459,
				2130969460};
		singleAttrIds = new int[]{2130968619};
		colorAlphaAttrs = new int[]{16843173, 16843551, 2130968620};
		buttonAttrs = new int[]{16843015, 2130968682, 2130968683};
		otherPairedAttrIds = new int[]{2130968921, 2130969271};
		layoutGravityStyleAttrs = new int[]{16842931, 2130968927, 2130968928, 2130968929, 2130968973, 2130968985, 2130968986};
		groupedAttrIds = new int[]{2130968622, 2130968623, 2130968638, 2130968729, 2130968791, 2130968853, 2130969193, 2130969347};
		consecutiveAttrIds = new int[]{2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847};
		fontAttrs = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968840, 2130968848, 2130968849, 2130968850,
				2130969437};
		gradientAttrs = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
				16844049, 16844050, 16844051};
		gradientStopAttrs = new int[]{16843173, 16844052};
		linearLayoutAttrs = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968778, 2130968783, 2130969032, 2130969170};
		linearLayoutParamsAttrs = new int[]{16842931, 16842996, 16842997, 16843137};
		dropDownOffsetAttrs = new int[]{16843436, 16843437};
		menuGroupAttrs = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
		// Lines of 9, 9 and 5 values give 23 entries. Tracing menuItemAttrsIndex13 = 13 lands on
		// 2130968590, the fifth value of the second line.
		menuItemAttrs = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
				16843235, 16843236, 16843237, 16843375, 2130968590, 2130968608, 2130968609, 2130968621, 2130968745,
				2130968880, 2130968881, 2130969047, 2130969166, 2130969414};
		menuViewAttrs = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969103, 2130969275};
		popupWindowAttrs = new int[]{16843126, 16843465, 2130969049};
		otherSingleAttrIds = new int[]{2130969266};
		spacedPairAttrIds = new int[]{2130969078, 2130969081};
		// Lines of 8, 8 and 1 values give 17 entries, and searchViewAttrsIndex16 reads the lone
		// 2130969444.
		searchViewAttrs = new int[]{16842970, 16843039, 16843296, 16843364, 2130968717, 2130968741, 2130968769, 2130968854,
				2130968882, 2130968924, 2130969127, 2130969128, 2130969155, 2130969156, 2130969276, 2130969281,
				2130969444};
		spinnerAttrs = new int[]{16842930, 16843126, 16843131, 16843362, 2130969101};
		// Built as a new array even though animatedStateListDrawableAttrs above has identical
		// contents.
		stateListDrawableAttrs = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
		stateListItemAttrs = new int[]{16843161};
		// Lines of 8 and 6 values give the 14 entries that switchAttrsIndex0 to switchAttrsIndex13
		// address.
		switchAttrs = new int[]{16843044, 16843045, 16843074, 2130969173, 2130969196, 2130969283, 2130969284, 2130969286,
				2130969348, 2130969349, 2130969350, 2130969416, 2130969417, 2130969418};
		textAppearanceAttrs = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
				16843108, 16843692, 2130968841, 2130969317};
		// Lines of 8, 8, 8 and 5 values give 29 entries, and toolbarAttrsIndex28 reads the last
		// one, 2130969366.
		toolbarAttrs = new int[]{16842927, 16843072, 2130968677, 2130968725, 2130968726, 2130968746, 2130968747, 2130968748,
				2130968749, 2130968750, 2130968751, 2130969018, 2130969019, 2130969026, 2130969043, 2130969044,
				2130969101, 2130969277, 2130969278, 2130969279, 2130969356, 2130969358, 2130969359, 2130969360,
				2130969361, 2130969362, 2130969363, 2130969365, 2130969366};
		themedViewAttrs = new int[]{16842752, 16842970, 2130969079, 2130969080, 2130969346};
		backgroundTintAttrs = new int[]{16842964, 2130968634, 2130968635};
		// Three entries, matching viewStubAttrsIndex0 to viewStubAttrsIndex2.
		viewStubAttrs = new int[]{16842960, 16842994, 16842995};
	}
}
