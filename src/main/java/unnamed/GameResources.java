/*
 * Holds two constant tables for the game: dataTable of int values and resourcePaths of JAR
 * resource names. A resource id is an index into resourcePaths; the font ids in KeyCodes, 82 to
 * 90, fall on the /0font_ entries, so 82 gives /0font_numbers.png and 83 gives /0font_numbers.rff.
 * Each path begins with '/', so Class.getResourceAsStream resolves it from the JAR root rather
 * than from the class's package.
 */
package unnamed;

/**
 * An interface, so any class implementing it can use both arrays unqualified; every interface
 * field is implicitly public, static and final.
 */
public interface GameResources
{
	/**
	 * Kept as int rather than short because several entries, such as 154245 and 275226, exceed
	 * 32767.
	 */
	public static final int[] dataTable = { 518, 3706, 20839, 34208, 36469, 24595, 39798, 11586, 1106, 2717, 24724, 21928,
		20816, 8886, 9846, 8948, 21948, 23968, 21486, 24954, 5654, 24342, 9943, 9346, 8602, 154245, 2170, 1706, 2178, 1494,
		2114, 225, 282, 225291, 1348, 1472, 1482, 1522, 1700, 1194, 2574, 661, 275226, 1244, 1860, 1572, 1342, 1148, 872,
		152140, 8397, 630, 114, 20550, 699, 11845, 2302, 276, 11839, 7662, 6223, 7319, 14043, 13333, 11878, 225, 172, 66650,
		66650, 66650, 66650, 66650, 66650, 66650, 66650, 66650, 66650, 66650, 66650, 66650, 257, 137, 424, 168, 960, 2196,
		1572, 872, 1548, 870, 1548, 6334, 3564, 8044, 959, 8044, 8044, 15396, 21601, 1043, 6044, 16261, 13814, 45, 116 };

	// resource paths in the JAR file
	public static final String[] resourcePaths = { "/anim3d.bin", "/animdata.bin", "/animrig_camera.m3g", "/animrig_car.m3g", "/background0.png", "/background1.png", "/background2.bmp", "/background2.png", "/background_bars.png", "/cars.bin", "/car_audi_r8.m3g", "/car_bmw_m3_coupe.m3g", "/car_challenger.m3g", "/car_cop_standard.m3g", "/car_cop_undercover.m3g", "/car_hatch.m3g", "/car_koenigsegg_ccxr.m3g", "/car_lamborghini_gallardo.m3g", "/car_mercedes_sl65.m3g", "/car_pagani_zonda.m3g", "/car_pickup.m3g", "/car_porsche_911.m3g", "/car_suv.m3g", "/car_taxi.m3g", "/car_van.m3g", "/coastal.m3g", "/coastal_01.bin", "/coastal_02.bin", "/coastal_03.bin", "/coastal_04.bin", "/coastal_05.bin", "/color.bin", "/cup_ing.png", "/desert.m3g", "/desert_01.bin", "/desert_02.bin", "/desert_03.bin", "/desert_04.bin", "/desert_05.bin", "/ea_logo.png", "/events.bin", "/flow.bin", "/forest.m3g", "/forest_01.bin", "/forest_02.bin", "/forest_03.bin", "/forest_04.bin", "/forest_05.bin", "/forest_tutorial_01.bin", "/fx.m3g", "/hud.png", "/image.bin", "/keyframes.bin", "/layouts2.bin", "/layout_hud.png", "/map.png", "/master_layout.png", "/objects.bin", "/objects.m3g", "/picture_01.png", "/picture_02.png", "/picture_03.png", "/select_car_1.png", "/select_car_2.png", "/skydomes.m3g", "/splines.bin", "/target.png", "/texture_civilian_and_cop_mastertexture.m3g", "/texture_multicartex_01.m3g", "/texture_multicartex_01_cop.m3g", "/texture_multicartex_02.m3g", "/texture_multicartex_02_cop.m3g", "/texture_skyline_x4_00.m3g", "/texture_skyline_x4_00_night.m3g", "/texture_tracktex_coastal.m3g", "/texture_tracktex_coastal_night.m3g", "/texture_tracktex_desert.m3g", "/texture_tracktex_desert_night.m3g", "/texture_tracktex_forest.m3g", "/texture_tracktex_forest_night.m3g", "/tracks.bin", "/tunershop.bin", "/0font_numbers.png", "/0font_numbers.rff", "/0font_shift.rff", "/0font_shift_large.png", "/0font_shift_large.rff", "/0font_shift_small2.png", "/0font_shift_small2.rff", "/0font_shift_small3.png", "/0font_shift_small3.rff", "/accept.wav", "/break.wav", "/bursting_tire.wav", "/cancel.wav", "/impact.wav", "/nitro.wav", "/qemists.mid", "/rootbeer.mid", "/scroll.wav", "/tires_squeal.wav", "/track4.mid", "/two_fingers.mid", "/hdr", "/moregames" };
	
}
