/*
 * Shows one page of a three-step guide: a sample image above a formatted description, both chosen
 * by the step index given to newInstance. The index travels through the fragment's argument Bundle
 * and is read back in onCreate. It then drives initView, which runs after ButterKnife has bound
 * the two views in onCreateView. Each step sets its own image padding, and step 0 also puts an
 * inline icon in its text through an image getter that turns the source attribute back into a
 * resource id. The Unbinder kept from binding is released in onDestroyView, so the view fields are
 * cleared together with the view.
 */
package com.selnevo.konnect.upgradetool;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.selnevo.konnect.upgradetool.util.FormatUtils;
import com.selnevo.konnect.upgradetool.util.SysUtils;

/**
 * 显示一个通用的引导页
 */
public class StepFragment extends Fragment {

    /**
     * Indexed by step number and kept parallel to DESCR_TEXT_RES, so step 1 pairs sample_step_1
     * with guide_step_1_detail.
     */
    private static final int[] SAMPLE_IMG_RES = {
            R.mipmap.sample_step_0,
            R.mipmap.sample_step_1,
            R.mipmap.sample_step_2,
    };

    private static final int[] DESCR_TEXT_RES = {
            R.string.guide_step_0_detail,
            R.string.guide_step_1_detail,
            R.string.guide_step_2_detail,
    };

    @BindView(R.id.iv_step_sample)
    ImageView mSampleImage;
    @BindView(R.id.tv_step_description)
    TextView mDetailText;

    private Unbinder mUnbinder;

    /**
     * Step index read from the arguments; it stays 0 when there are no arguments, so such a
     * fragment shows the first step.
     */
    private int mStep;

    /**
     * 新建一个 Fragment 实例
     * @param step 显示的步骤序号
     */
    public static StepFragment newInstance(int step) {
        // Keeping the step in the arguments instead of a field lets it survive the framework
        // recreating the fragment, because arguments are restored with it.
        Bundle bundle = new Bundle();
        bundle.putInt("step", step);
        StepFragment fragment = new StepFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mStep = arguments.getInt("step");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_step, container, false);
        // Binding must come before initView, which writes to the bound views; the Unbinder is kept
        // for onDestroyView.
        mUnbinder = ButterKnife.bind(this, v);
        initView();
        return v;
    }

    private void initView() {
        if (mStep == 0) {
            mSampleImage.setPadding(0, SysUtils.dip2px(getContext(), 48), 0, 0);
            mSampleImage.setImageResource(SAMPLE_IMG_RES[mStep]);
            // The icon's resource id is passed as a format argument, so the string can refer to it
            // as an img source; the getter below parses that text back into an int.
            mDetailText.setText(FormatUtils.fromHtmlString(getString(DESCR_TEXT_RES[mStep], R.mipmap.ic_bt), new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    int id = Integer.parseInt(source);
                    //根据id从资源文件获取图片对象
                    Drawable d = getResources().getDrawable(id, null);
                    // A drawable used in the span needs bounds to be drawn; intrinsic width and
                    // height keep the icon at its natural size.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    return d;
                }
            }));
        } else if (mStep == 1) {
            // The same inset on all four sides shrinks the step 1 image inside its view.
            mSampleImage.setPadding(SysUtils.dip2px(getContext(), 100), SysUtils.dip2px(getContext(), 100),
                    SysUtils.dip2px(getContext(), 100), SysUtils.dip2px(getContext(), 100));
            mSampleImage.setImageResource(SAMPLE_IMG_RES[mStep]);
            mDetailText.setText(FormatUtils.fromHtmlString(getString(DESCR_TEXT_RES[mStep])));
        } else if (mStep == 2) {
            mSampleImage.setPadding(SysUtils.dip2px(getContext(), 32), 0, SysUtils.dip2px(getContext(), 32), 0);
            mSampleImage.setImageResource(SAMPLE_IMG_RES[mStep]);
            mDetailText.setText(FormatUtils.fromHtmlString(getString(DESCR_TEXT_RES[mStep])));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound view fields so the fragment holds no views after its view is gone.
        mUnbinder.unbind();
    }
}
