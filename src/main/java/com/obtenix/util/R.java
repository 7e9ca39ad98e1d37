package com.obtenix.util;

/** 
	<p>When porting a class to another project, ensure the following exist:
	<p><b>R.java:</b>
	<pre>
	{@code
	public static final class attr{
		public static final int ignoreKeyboard=0x7f010003;
	}
	public static final class styleable {
		public static final int[] KeyboardAwareLayout = { 0x7f010003 };
		public static final int KeyboardAwareLayout_ignoreKeyboard = 0;
	}
	}
	</pre>
	
	<b>values/attrs.xml:</b>
	<pre>
	{@code
<attr name="ignoreKeyboard" format="reference"/>
<declare-styleable name="KeyboardAwareLayout">
	<attr name="ignoreKeyboard" />
</declare-styleable>	
	}		
	</pre>
*/

public final class R
{
	public final static class anim{
		public final static int grow_from_bottomleft_to_topright=0x7f040001;
		public final static int grow_from_bottomright_to_topleft=0x7f040002;
		public final static int grow_from_topleft_to_bottomright=0x7f040004;
		public final static int grow_from_topright_to_bottomleft=0x7f040005;
		public final static int shrink_from_bottomleft_to_topright=0x7f040007;
		public final static int shrink_from_bottomright_to_topleft=0x7f040008;
		public final static int shrink_from_topleft_to_bottomright=0x7f04000a;
		public final static int shrink_from_topright_to_bottomleft=0x7f04000b;
		public final static int grow_from_bottom=0x7f040000;
		public final static int grow_from_top=0x7f040003;
		public final static int shrink_from_bottom=0x7f040006;
		public final static int shrink_from_top=0x7f040009;
	}
	public final static class attr{
		public final static int ignoreKeyboard=0x7f010003;
	}
	public final static class drawable{
		public final static int empty=0x7f0200a1;
		public final static int eye_look_right_48=0x7f0200a4;
		public final static int ico_pause=0x7f0200c3;
		public final static int ico_play=0x7f0200c4;
		public final static int ico_rewind=0x7f0200c5;
		public final static int ico_stop=0x7f0200c6;
	}
	public final static class id{
		public final static int audio_play=0x7f0a0019;
		public final static int audio_play_btn=0x7f0a0018;
		public final static int audio_progress=0x7f0a0014;
		public final static int audio_progress_text=0x7f0a0015;
		public final static int audio_rewind_btn=0x7f0a0016;
		public final static int audio_stop_btn=0x7f0a001a;
		public final static int audio_rewind=0x7f0a0017;
		public final static int audio_stop=0x7f0a001b;
	}
	public final static class layout{
		public final static int audioplayback_view=0x7f030000;
	}
	public final static class string{
		public final static int password_mask=0x7f060021;
		public final static int eula_error_displaying_eula=0x7f06001d;
		public final static int google_maps_directions_message=0x7f06001f;
		public final static int google_maps_directions_title=0x7f060020;
		public final static int dialog_no=0x7f06001b;
		public final static int dialog_yes=0x7f06001c;
	}
	public final static class style{
		public final static int Animations_PopDownMenu=0x7f090003;
		public final static int Animations_TooltipBottomLeft=0x7f090004;
		public final static int Animations_TooltipBottomRight=0x7f090005;
		public final static int Animations_TooltipTopLeft=0x7f090006;
		public final static int Animations_TooltipTopRight=0x7f090007;
		public final static int Animations_GrowFromBottom=0x7f090001;
		public final static int Animations_GrowFromTop=0x7f090002;
		public final static int Animations=0x7f090000;
	}
	public final static class styleable {
		public final static int[] KeyboardAwareLayout={0x7f010003};
		public final static int KeyboardAwareLayout_ignoreKeyboard=0;
	}
}
