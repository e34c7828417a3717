/*
 * Shows two blocks of fixed text built in code rather than loaded from resources. Each is a
 * SpannableString whose headings are made bold and 1.5 times larger by spans set at hard-coded
 * character offsets. The second block also carries URLSpans for dial and web links, which respond
 * to taps only because its TextView gets a LinkMovementMethod.
 */
package com.dralarel.xunbao.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.Window;
import android.widget.TextView;

import com.dralarel.xunbao.R;

public class AboutUsOne extends Activity{
	private TextView tv_content,tv_content2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_aboutus_one);
		tv_content=(TextView) findViewById(R.id.tv_content);
		tv_content2=(TextView) findViewById(R.id.tv_content2);
		
		// Each heading line starts with a tab, so in the first heading the tab is index 0 and the
		// four heading characters are indices 1 to 4, which is why the spans below run from 1 to
		// the exclusive end 5.
		SpannableString ss = new SpannableString("	公司简介\n	示例城星海云创电子科技控股集团于2011年在南山区注册成立，地扯位于南山区高新科技技术产业园，公司主营业务为提供智能穿戴产品及一直专注于Wifi无线技术应用开发的研发、生产与销售为一站式服务的企业, “为民服务，追求卓越”是公司的核心价值观；以人为本、相互学习是公司的用人理念；公司现拥有一批年轻，且极具创新力的各类技术人才，现主要致力于自有品牌------“云表”智能穿戴儿童（老人）手表，高品质无损音乐“WIFI音箱”等智能产品的开发、生产与销售。\n"
+ "	经营理念\n"
+ "	星海云创以人为本、勇于创新的企业经营理念始终贯穿于产品的研发、设计等各个环节，致力于提供改进生活方式、改善生活品质的智能云终端解决方案;超低功耗GPS定位功能、绿色无辐射、零服务费、超长待机的多模式精准定位智能儿童（老人）手表，同时集成血压、心率、心电、围栏、计步等功能及高品质无损音乐WIFI音箱产品等;作为可穿戴领域的先行者，通过不断的技术投入以及开拓创新，以客户为中心、让客户完全满意、全力以赴、做到更好以及对产品的精益求精等理念，星海云创必将成为中国智能穿戴领域最具创新能力的企业之一。\n"
+ "	公司产品\n");
		ss.setSpan(new StyleSpan(Typeface.BOLD), 1, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(1.5f), 1, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// These offsets count characters from the start of ss, so any edit to the text before them
		// moves the headings and leaves the bold and size spans on the wrong characters.
		ss.setSpan(new StyleSpan(Typeface.BOLD), 235, 239, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(1.5f), 235, 239, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new StyleSpan(Typeface.BOLD), 490, 494, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(1.5f), 490, 494, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		SpannableString sss = new SpannableString("	用人理念\n"+
		"	星海云创坚持在激烈的市场竞争中不断发展，也是要依赖一个集中了优秀人才的高效团队，在这里，公司将赋予您广阔的事业发展天地，您可以充分发挥自己的聪明才智，也可以勤奋工作和接受公司培训，从普通员工成长为一名优秀的管理人才或专业技术人才，我们为您提供了更多的发展空间和晋升机会，优秀的您，星海云创是您发展的港湾，我们张开双臂，迎接您的加盟！\n"+
		"	联系我们\n"+
		"\n"+
		"	示例城星海云创电子科技控股集团\n"+
		"\n"+
		"	地址：示例省示例市示例区示例街示例科技园二期示例大厦1号楼A座0000室\n"+
		"\n"+
		"	电话：0000-00000000\n"+
		"\n"+
		"	传真：0000-00000001\n"+
		"\n"+
		"	客服电话：400-0000-000\n"+
		"\n"+
		"	官方网站： http://www.sample.example\n"+
		"\n"+
		"	HR邮箱：hr@sample.example");
		sss.setSpan(new StyleSpan(Typeface.BOLD), 1, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sss.setSpan(new RelativeSizeSpan(1.5f), 1, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sss.setSpan(new StyleSpan(Typeface.BOLD), 175, 179, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sss.setSpan(new RelativeSizeSpan(1.5f), 175, 179, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// This range gets bold only, without the larger size the headings get.
		sss.setSpan(new StyleSpan(Typeface.BOLD), 180, 197, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// A URLSpan's target does not depend on the characters it covers, so the start and end
		// must be kept over the visible number by hand when the text changes.
		sss.setSpan(new URLSpan("tel:0000-00000000"), 242, 255, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		sss.setSpan(new URLSpan("tel:400-0000-000"), 282, 294, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sss.setSpan(new URLSpan("http://www.sample.example"), 303, 328, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		
		
		tv_content.setText(ss);
		tv_content2.setText(sss);
		// Without this movement method the URLSpans are drawn but taps on them do nothing;
		// tv_content needs none because ss has no links.
		tv_content2.setMovementMethod(LinkMovementMethod.getInstance());
		}
}
