/*
 * Holds the category list in a singleton created when the class loads, seeded with a built-in
 * Korean-language list. loadCategories can replace that list and rebuilds an id-to-category map,
 * so categories can be looked up by id or by list position.
 */
package com.ralrirex.app.qbrick;

import com.google.common.base.Preconditions;
import com.ralrirex.app.qbrick.model.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QbrickCategoryManager {
    private static final String TAG = "QbrickCategoryManager";

    // Singleton instance
    private static QbrickCategoryManager singletonInstance;

    // instance members
    private List<Category> categoryList;
    private Map<Integer, Category> categoryMap;

    private QbrickCategoryManager() {
        LogUtils.d(TAG, "QbrickCategoryManager constructor()!!!");
        loadDefaultCategories();
    }

    // static codes
    static {
        // Runs once at class load; the constructor loads the defaults, so the list and map are
        // never null afterwards.
        singletonInstance = new QbrickCategoryManager();
    }

    public static QbrickCategoryManager getInstance() {
        return singletonInstance;
    }

    public Category getCategoryById(int id) {
        // Returns null for an id that is not in the map.
        return categoryMap.get(id);
    }

    public Category getCategoryByListIndex(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list.
        return categoryList.get(index);
    }

    public List<Category> getCategories() {
        Preconditions.checkNotNull(categoryList);
        return categoryList;
    }

    public boolean loadCategories(List<Category> categories) {
        // Null or empty input throws IllegalStateException before any field changes, so the
        // previous list and map stay in place.
        Preconditions.checkState(categories != null && categories.size() > 0);
        // The caller's list is kept as is, so later changes to it show through getCategories but
        // not through the id map.
        categoryList = categories;
        categoryMap = new HashMap<Integer, Category>();
        for (Category category : categoryList) {
            // With duplicate ids the list keeps both entries, while the map keeps the later one.
            categoryMap.put(category.getId(), category);
        }
        return true;
    }

    private boolean loadDefaultCategories() {
        loadCategories(getDefaultCategoryList());
        return true;
    }

    /**
     * Seventeen entries, all with "ko" and ids 51 to 68 except 65.
     */
    private List<Category> getDefaultCategoryList() {
        List<Category> categories = new ArrayList<Category>();
        categories.add(new Category(51,"ko","패션"));
        categories.add(new Category(52,"ko","뷰티"));
        categories.add(new Category(53,"ko","여행"));
        categories.add(new Category(54,"ko","건강/다이어트"));
        categories.add(new Category(55,"ko","음식/맛집"));
        categories.add(new Category(56,"ko","스타/엔터테인먼트"));
        categories.add(new Category(57,"ko","전자제품"));
        categories.add(new Category(58,"ko","가구/인테리어"));
        categories.add(new Category(59,"ko","결혼"));
        categories.add(new Category(60,"ko","육아/출산"));
        categories.add(new Category(61,"ko","자동차/자전거"));
        categories.add(new Category(62,"ko","레저/스포츠"));
        categories.add(new Category(63,"ko","키덜트"));
        categories.add(new Category(64,"ko","기타"));
        categories.add(new Category(66,"ko","영화"));
        categories.add(new Category(67,"ko","결정장애"));
        categories.add(new Category(68,"ko","시사이슈"));
        return categories;
    }


}
