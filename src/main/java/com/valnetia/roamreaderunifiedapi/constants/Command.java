package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Commands sent to a card reader.
 */
public enum Command {
    ChangeSystemLanguage,
    CollectKeyedCardData,
    CollectTipAmount,
    CollectZipCode,
    ConfigureUserInterfaceOptions,
    DeviceStatistics,
    DisplayControl,
    DisplayText,
    EnableFirmwareUpdateMode,
    GenerateBeep,
    KeyPadControl,
    ReadCapabilities,
    SetApplicationSelectionFlag,
    UpdateFirmware
}
