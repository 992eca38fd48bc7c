/*
 * Supplies one fixed battery model for VirtualBatteryGenerator: getModel builds a BatteryModel
 * from a name string and constant arguments, then attaches three float tables, each tagged with
 * its own key value. Every call builds a new model object. Each table holds pairs whose first
 * value falls row by row while the second value rises from near zero.
 */
package dk.talrozo.devices;

/**
 * Holds only static data and a package-private factory, with no instance state.
 */
public class BatteryDataEneloopAA {

	/**
	 * Package-private, so only classes in dk.talrozo.devices can obtain this model; the datasets are
	 * added in ascending key order 0.1, 2 and 5.
	 */
	static VirtualBatteryGenerator.BatteryModel getModel() {

		VirtualBatteryGenerator.BatteryModel bm = new VirtualBatteryGenerator.BatteryModel("Eneloop AA BK-3MCCE 1900mAh (White) 2019", 1.433851, 0.00, true);
		// Each key passed to BatteryModelDataset matches the suffix of its array name: 0.100 goes
		// with data01A, 2.000 with data2A and 5.000 with data5A.
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.100, data01A));
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(2.000, data2A));
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(5.000, data5A));
		return bm;
	}

	/**
	 * Rows are two-element pairs. The first value steps down from 1.434 to 0.899, mostly by 0.006
	 * and later by 0.005, while the second value rises steadily from 0.0000001412 to 1.923083,
	 * climbing steeply between first values 1.303 and 1.285.
	 */
	private final static float	data01A[][]	= { 
			{ 1.434f, 0.0000001412f }, { 1.428f, 0.000780687f }, { 1.422f, 0.004444f }, { 1.416f, 0.010075f }, { 1.410f, 0.017296f }, { 1.404f, 0.026080f }, { 1.398f, 0.036186f }, { 1.392f, 0.047371f }, { 1.386f, 0.059497f }, { 1.380f, 0.072616f }, {
					1.374f, 0.086547f }, { 1.369f, 0.0989970f }, { 1.363f, 0.114868f }, { 1.357f, 0.131708f }, { 1.351f, 0.149868f }, { 1.345f, 0.169738f }, { 1.339f, 0.190877f }, { 1.333f, 0.214658f }, {
							1.327f, 0.241670f }, { 1.321f, 0.272987f }, { 1.315f, 0.310961f }, { 1.309f, 0.361383f }, { 1.303f, 0.433554f }, { 1.297f, 0.566293f }, { 1.291f, 0.794662f }, { 1.285f, 0.975503f }, {
									1.279f, 1.095834f }, { 1.273f, 1.179625f }, { 1.267f, 1.2455f }, { 1.261f, 1.30209f }, { 1.255f, 1.353031f }, { 1.249f, 1.403165f }, { 1.244f, 1.442284f }, { 1.238f, 1.486061f }, {
											1.232f, 1.525276f }, { 1.226f, 1.563025f }, { 1.220f, 1.597578f }, { 1.214f, 1.629460f }, { 1.208f, 1.658361f }, { 1.202f, 1.684651f }, { 1.196f, 1.708650f }, { 1.190f, 1.730757f }, {
													1.184f, 1.750723f }, { 1.178f, 1.769076f }, { 1.172f, 1.785459f }, { 1.166f, 1.800655f }, { 1.160f, 1.814126f }, { 1.154f, 1.825968f }, { 1.148f, 1.836242f }, { 1.142f, 1.845417f }, {
															1.136f, 1.853240f }, { 1.130f, 1.860148f }, { 1.124f, 1.866136f }, { 1.119f, 1.870510f }, { 1.113f, 1.875016f }, { 1.107f, 1.879037f }, { 1.101f, 1.882519f }, { 1.095f, 1.885624f }, {
																	1.089f, 1.888431f }, { 1.083f, 1.890887f }, { 1.077f, 1.893153f }, { 1.071f, 1.895231f }, { 1.065f, 1.897066f }, { 1.059f, 1.898792f }, { 1.053f, 1.900384f }, { 1.047f, 1.901868f }, {
																			1.041f, 1.903245f }, { 1.035f, 1.904514f }, { 1.029f, 1.905702f }, { 1.023f, 1.906834f }, { 1.017f, 1.907887f }, { 1.011f, 1.908913f }, { 1.005f, 1.909858f }, { 0.999f, 1.910776f }, {
																					0.994f, 1.911505f }, { 0.989f, 1.912206f }, { 0.984f, 1.912881f }, { 0.979f, 1.913529f }, { 0.974f, 1.914205f }, { 0.969f, 1.914826f }, { 0.964f, 1.915447f }, { 0.959f, 1.916041f }, {
																							0.954f, 1.916634f }, { 0.949f, 1.917227f }, { 0.944f, 1.917821f }, { 0.939f, 1.918388f }, { 0.933f, 1.919089f }, { 0.928f, 1.919656f }, { 0.923f, 1.920250f }, { 0.918f, 1.920817f }, {
																									0.913f, 1.921410f }, { 0.908f, 1.922004f }, { 0.903f, 1.922598f }, { 0.899f, 1.923083f } };

	/**
	 * Same layout as data01A, except that the first row's 1.445 jumps to 1.383 before the regular
	 * steps begin. The table ends at first value 0.899 with second value 1.808175, below the
	 * 1.923083 at the end of data01A.
	 */
	private final static float	data2A[][]	= { { 1.445f, 0.0000001479f }, { 1.383f, 0.000469927f }, { 1.378f, 0.001024f }, { 1.371f, 0.002688f }, { 1.365f, 0.004352f }, { 1.359f, 0.007125f }, { 1.353f, 0.009898f }, { 1.347f, 0.013226f },
			{ 1.341f, 0.017663f }, { 1.335f, 0.022100f }, { 1.329f, 0.0276460f }, { 1.323f, 0.034857f }, { 1.317f, 0.042621f }, { 1.311f, 0.051496f }, { 1.305f, 0.062034f }, { 1.299f, 0.074236f }, { 1.293f, 0.086993f }, {
					1.287f, 0.101968f }, { 1.281f, 0.118053f }, { 1.275f, 0.136356f }, { 1.269f, 0.156323f }, { 1.263f, 0.177953f }, { 1.257f, 0.202357f }, { 1.251f, 0.230087f }, { 1.245f, 0.261701f }, { 1.240f, 0.293868f },
					{ 1.234f, 0.345447f }, { 1.228f, 0.444722f }, { 1.222f, 0.667671f }, { 1.216f, 0.815750f }, { 1.210f, 0.927798f }, { 1.204f, 1.023769f }, { 1.198f, 1.107534f }, { 1.192f, 1.181871f }, { 1.186f, 1.247332f },
					{ 1.180f, 1.305580f }, { 1.174f, 1.356059f }, { 1.168f, 1.401549f }, { 1.162f, 1.442600f }, { 1.156f, 1.478658f }, { 1.150f, 1.510278f }, { 1.144f, 1.538570f }, { 1.138f, 1.562979f }, { 1.132f, 1.585724f },
					{ 1.126f, 1.605140f }, { 1.120f, 1.622892f }, { 1.115f, 1.636760f }, { 1.109f, 1.651183f }, { 1.103f, 1.664498f }, { 1.097f, 1.676147f }, { 1.091f, 1.687242f }, { 1.085f, 1.697227f }, { 1.079f, 1.706658f },
					{ 1.073f, 1.714978f }, { 1.067f, 1.722190f }, { 1.061f, 1.729401f }, { 1.055f, 1.735503f }, { 1.049f, 1.741606f }, { 1.043f, 1.747153f }, { 1.037f, 1.752146f }, { 1.031f, 1.756584f }, { 1.025f, 1.761022f },
					{ 1.019f, 1.764905f }, { 1.013f, 1.768788f }, { 1.007f, 1.772117f }, { 1.001f, 1.775445f }, { 0.995f, 1.778219f }, { 0.990f, 1.780439f }, { 0.985f, 1.782657f }, { 0.980f, 1.784876f }, { 0.975f, 1.786540f },
					{ 0.970f, 1.788759f }, { 0.965f, 1.790424f }, { 0.960f, 1.792088f }, { 0.955f, 1.793752f }, { 0.950f, 1.795416f }, { 0.944f, 1.797080f }, { 0.938f, 1.798745f }, { 0.932f, 1.800409f }, { 0.926f, 1.802073f },
					{ 0.921f, 1.803183f }, { 0.916f, 1.804292f }, { 0.910f, 1.805956f }, { 0.904f, 1.807066f }, { 0.899f, 1.808175f } };

	/**
	 * Same layout again: 1.448 drops straight to 1.291 after the first row. The last row again has
	 * first value 0.899, here with second value 1.764286, so all three tables end at the same
	 * first value and their final second values fall as the key rises.
	 */
	private final static float	data5A[][]	= { { 1.448f, 0.0000001479f }, { 1.291f, 0.001365f }, { 1.283f, 0.002753f }, { 1.277f, 0.004142f }, { 1.267f, 0.006917f }, { 1.261f, 0.009693f }, { 1.255f, 0.012469f }, { 1.248f, 0.016633f },
			{ 1.242f, 0.020797f }, { 1.235f, 0.026349f }, { 1.229f, 0.031901f }, { 1.223f, 0.038841f }, { 1.218f, 0.045781f }, { 1.212f, 0.055497f }, { 1.206f, 0.066602f }, { 1.200f, 0.079094f }, { 1.194f, 0.091586f },
					{ 1.188f, 0.108242f }, { 1.182f, 0.126286f }, { 1.176f, 0.148495f }, { 1.170f, 0.173480f }, { 1.164f, 0.202627f }, { 1.158f, 0.238715f }, { 1.152f, 0.291459f }, { 1.146f, 0.412215f }, { 1.140f, 0.632907f },
					{ 1.134f, 0.767542f }, { 1.128f, 0.874426f }, { 1.122f, 0.963270f }, { 1.117f, 1.028516f }, { 1.111f, 1.097928f }, { 1.105f, 1.161788f }, { 1.099f, 1.220094f }, { 1.093f, 1.271459f }, { 1.087f, 1.317271f },
					{ 1.081f, 1.358917f }, { 1.075f, 1.397788f }, { 1.069f, 1.432495f }, { 1.063f, 1.463036f }, { 1.057f, 1.492189f }, { 1.051f, 1.517178f }, { 1.045f, 1.540778f }, { 1.039f, 1.561601f }, { 1.033f, 1.581039f },
					{ 1.027f, 1.599085f }, { 1.021f, 1.614356f }, { 1.015f, 1.629628f }, { 1.009f, 1.642121f }, { 1.003f, 1.654616f }, { 0.997f, 1.665721f }, { 0.992f, 1.674050f }, { 0.987f, 1.682380f }, { 0.982f, 1.690710f },
					{ 0.977f, 1.697651f }, { 0.972f, 1.703205f }, { 0.967f, 1.710145f }, { 0.962f, 1.715698f }, { 0.957f, 1.721251f }, { 0.951f, 1.726806f }, { 0.945f, 1.732357f }, { 0.940f, 1.736522f }, { 0.934f, 1.742075f },
					{ 0.928f, 1.746239f }, { 0.922f, 1.750406f }, { 0.916f, 1.754569f }, { 0.911f, 1.757345f }, { 0.904f, 1.761510f }, { 0.899f, 1.764286f } };

}
