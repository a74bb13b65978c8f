/*
 * Shows a swipeable gallery of the images listed in the "imageUrl" intent extra, with a counter
 * such as "2/5". onCreate turns the extra into a string array first, because initView hands that
 * array to the pager adapter and takes its length for the counter. initData then attaches the
 * listener that keeps the counter in step while the user swipes.
 */
package tw.com.solroro.FPCDynamicForm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import tw.com.solroro.FPCDynamicForm.Adapter.MyViewPagerAdapter;
import tw.com.solroro.FPCDynamicForm.UI.CommonActivity;

public class DynamicPhotoViewDisplay extends CommonActivity {

    public String[] imglist;
    public Intent intent;
    public Context context;
    public ViewPager viewPager;
    public MyViewPagerAdapter myViewPagerAdapter;
    public LinearLayout points;
    public TextView tvNumber;
    public int prePosition;
    public ArrayList imageUrlList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aar_dynamic_photoview_display);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.aar_backgroundcolor));

        context = this;

        intent = getIntent();

        imageUrlList = new ArrayList<>();

        // Without the extra the array is empty, and the counter then reads "1/0".
        if(intent.getParcelableArrayListExtra("imageUrl") != null) {
            imageUrlList = intent.getParcelableArrayListExtra("imageUrl");
            imglist = new String[imageUrlList.size()];
            for(int i = 0; i < imageUrlList.size(); i++) {
                // Each element becomes its toString() form, which is the text the adapter receives
                // for that page.
                imglist[i] = imageUrlList.get(i).toString();
            }
        } else {
            imglist = new String[]{};
        }

        initView();

        initData();
    }

    private void initData() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag, position is the page at the left edge. Swiping from page 1 to
                // page 2 of 3 therefore shows "1/3" until the scroll settles and then "2/3".
                tvNumber.setText((position + 1) + "/" + String.valueOf(imglist.length));
                prePosition = position;
            }
            public void onPageSelected(int position) {
            }
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        myViewPagerAdapter = new MyViewPagerAdapter(this, imglist);
        viewPager.setAdapter(myViewPagerAdapter);
        points =(LinearLayout) findViewById(R.id.points);
        tvNumber = (TextView) findViewById(R.id.tvNumber);
        tvNumber.setVisibility(View.VISIBLE);
        // Sets the counter to the first page before any scroll event has arrived.
        tvNumber.setText("1/" + String.valueOf(imglist.length));
        viewPager.setCurrentItem(0);

    }
}
