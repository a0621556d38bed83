package ralleren.bsd.backseat.icabbi;

/**
 * The Bluetooth link to the roof banner. The app keeps a slot for it (Backseat.bannerBluetooth)
 * and calls nothing on it.
 */
public class Banner_Bluetooth {
}
