package com.rallarel.sacommon;

import com.rallarel.common.messagecatalog.CompMessageCatalog;
import com.dell.dsm.services.localization.DsmLocalizationCompCatalogProvider;
import com.dell.dsm.services.localization.DsmLocalizationService;

import java.math.BigInteger;
import java.util.Locale;

/**
 * Class use to load the message catalog file for the Storage Agent Common OsProcess and BaseProcess. Used to define the
 * constants used as keys to messages in the catalog file, and calls to retrieve the message text by locale.
 */
public class OsMessageCatalog extends CompMessageCatalog {
    /**
     * Assigned only by initializeMessageCatalog and never reassigned or cleared. Every getMessage
     * overload dereferences it without a null check and relies on the static initializer having
     * run first.
     */
    private static OsMessageCatalog catalog;

    // The static initializer will initialize the static catalog instance.
    static {
        // Class initialization runs this before any static method of the class can execute, so
        // every getMessage call below finds catalog already assigned. If the constructor,
        // initCatalog or the registration throws here, class initialization fails. The first use
        // of the class then raises ExceptionInInitializerError, and later uses raise
        // NoClassDefFoundError, rather than reaching a getMessage method.
        initializeMessageCatalog();
    }

    /**
     * The constructor is private, so the only instance is the one created in
     * initializeMessageCatalog.
     */
    private OsMessageCatalog() {
    }

    /**
     * Called to initialize the message catalog. Loads the message catalog file for the English locale and registers
     * the catalog with the localization service.
     */
    public static synchronized void initializeMessageCatalog() {
        // The null check makes repeated calls do nothing, so this public method can be called
        // again after class loading without loading the file twice or registering a second
        // provider. Together with synchronized, this means at most one instance is ever created,
        // even with concurrent callers.
        if (catalog == null) {
            catalog = new OsMessageCatalog();
            // This runs before the registration below, so the provider is only handed the catalog
            // after loading has returned. Locale.ENGLISH is the only locale this class passes at
            // load time.
            catalog.initCatalog("config.messagecatalog.ServerAgentMessageCatalog", Locale.ENGLISH);

            // This sits inside the null check, so it runs at most once. The localization service
            // then holds a single provider from this class, wrapping the same instance that every
            // getMessage call uses.
            DsmLocalizationService.get().registerProvider(
                    "OsMessageCatalog",
                    new DsmLocalizationCompCatalogProvider("OsMessageCatalog", catalog));
        }
    }

    /*******************************************************************************************************************
     * All of the below constants defined here equate 1-to-1 with messages defined in the message catalog file. In
     * general, all references to message elements in this code must be defined here, and added to the message catalog
     * files.
     ******************************************************************************************************************/

    public static final String OS_IPNotFound = "OS_IPNotFound";
    public static final String OS_IPZeroLength = "OS_IPZeroLength";
    public static final String OS_ConnTimedOut = "OS_ConnTimedOut";
    public static final String OS_NoHeader = "OS_NoHeader";
    public static final String OS_ExGettingInfo = "OS_ExGettingInfo";
    public static final String OS_BadHost = "OS_BadHost";
    /**
     * Each value must equal the key in the catalog file character for character, spelling
     * included. If the text of this or any other constant changes without the file changing too,
     * the lookup for that message no longer matches.
     */
    public static final String OS_NoInfromation = "OS_NoInfromation";
    public static final String OS_ErrorParseStartXml = "OS_ErrorParseStartXml";
    public static final String OS_ErrorReturned = "OS_ErrorReturned";
    public static final String OS_ExParseStartXml = "OS_ExParseStartXml";
    public static final String OS_ErrorSpaceRecovery = "OS_ErrorSpaceRecovery";
    public static final String OS_ExSpaceRecovery = "OS_ExSpaceRecovery";
    public static final String OS_VolProcess = "OS_VolProcess";
    public static final String OS_OSProcess1 = "OS_OSProcess1";
    public static final String OS_ErrorGettingPowerSupplyInfo = "OS_ErrorGettingPowerSupplyInfo";
    public static final String OS_PowerSupplyA = "OS_PowerSupplyA";
    public static final String OS_PowerSupplyB = "OS_PowerSupplyB";
    public static final String OS_NotInstalled = "OS_NotInstalled";
    public static final String OS_MB256 = "OS_MB256";
    public static final String OS_MB512 = "OS_MB512";
    public static final String OS_GB1 = "OS_GB1";
    public static final String OS_GB2 = "OS_GB2";
    public static final String OS_GB4 = "OS_GB4";
    public static final String OS_GB16 = "OS_GB16";
    public static final String OS_GB32 = "OS_GB32";
    public static final String OS_GB64 = "OS_GB64";
    public static final String OS_ErrorExecutingIpmiCommand = "OS_ErrorExecutingIpmiCommand";
    public static final String OS_RetryCountExceeded = "OS_RetryCountExceeded";
    public static final String OS_ErrorPerformingIpmiState = "OS_ErrorPerformingIpmiState";
    public static final String OS_GlobalRetryCountExceeded = "OS_GlobalRetryCountExceeded";
    public static final String OS_ErrorPerformingIpmiSession = "OS_ErrorPerformingIpmiSession";
    public static final String OS_ErrorPerformingIpmiSetSessionLevel = "OS_ErrorPerformingIpmiSetSessionLevel";
    public static final String OS_ErrorSendingData = "OS_ErrorSendingData";
    public static final String OS_LegacyFluidFsEventTriggerCalledNull = "OS_LegacyFluidFsEventTriggerCalledNull";
    public static final String OS_LegacyFluidFsEventTriggerMissingAttributes = "OS_LegacyFluidFsEventTriggerMissingAttributes";
    public static final String OS_InvalidTimeSpan = "OS_InvalidTimeSpan";
    public static final String OS_FilterMustSpecifyArgumentId = "OS_FilterMustSpecifyArgumentId";
    public static final String OS_InvalidFilterIdNotParseAble = "OS_InvalidFilterIdNotParseAble";
    public static final String OS_ComparisionSpecifiedNonParseAbleValue = "OS_ComparisionSpecifiedNonParseAbleValue";
    public static final String OS_UnableToFindErrorMessage = "OS_UnableToFindErrorMessage";
    public static final String OS_CommandCompletedSuccessfully = "OS_CommandCompletedSuccessfully";
    public static final String OS_LegacyFluidFsCommunicationsFailure = "OS_LegacyFluidFsCommunicationsFailure";
    public static final String OS_FailedToParseTimestamp = "OS_FailedToParseTimestamp";
    public static final String OS_SystemValidationCommandFailedWithExitCode = "OS_SystemValidationCommandFailedWithExitCode";
    public static final String OS_ParamNameValue = "OS_ParamNameValue";
    public static final String OS_NoResponseFromInitiateSystemValidationCommand = "OS_NoResponseFromInitiateSystemValidationCommand";
    public static final String OS_UnableToParseTimestamp = "OS_UnableToParseTimestamp";
    public static final String OS_CommandInProgress = "OS_CommandInProgress";
    public static final String OS_Controller = "OS_Controller";
    public static final String OS_UnableToParsePermissionsBit = "OS_UnableToParsePermissionsBit";
    public static final String OS_UnableToParseOffset = "OS_UnableToParseOffset";
    public static final String OS_UnableToParseIpOffset = "OS_UnableToParseIpOffset";
    public static final String OS_ApplyLicenseCommandFailedWithExitCode = "OS_ApplyLicenseCommandFailedWithExitCode";
    public static final String OS_UnableToRetrieveSession = "OS_UnableToRetrieveSession";
    public static final String OS_UnableToRegisterEventHandlerOrDC = "OS_UnableToRegisterEventHandlerOrDC";
    public static final String OS_AsyncSetOperationsNotSupported = "OS_AsyncSetOperationsNotSupported";
    public static final String OS_AsyncSetOperationRetunedError = "OS_AsyncSetOperationRetunedError";
    public static final String OS_NoHandlerForType = "OS_NoHandlerForType";
    public static final String OS_UnknownFluidFsObjectName = "OS_UnknownFluidFsObjectName";
    public static final String OS_DatabaseConnectionWasNull = "OS_DatabaseConnectionWasNull";
    public static final String OS_InititateRescanCommandFailed = "OS_InititateRescanCommandFailed";

    public static final String OS_InCorrectCredentials = "OS_InCorrectCredentials";
    public static final String OS_ErrorConnectingToNasServer = "OS_ErrorConnectingToNasServer";
    public static final String OS_MalformedUrlExceptionConnectingToNasServer = "OS_MalformedUrlExceptionConnectingToNasServer";
    public static final String OS_UnknownHostExceptionConnectingToNasServer = "OS_UnknownHostExceptionConnectingToNasServer";
    public static final String OS_IoExceptionConnectingToNasServer = "OS_IoExceptionConnectingToNasServer";
    public static final String OS_IpmiIpAddressNotSetForServer = "OS_IpmiIpAddressNotSetForServer";
    public static final String OS_UserNamePasswordNotConfigured = "OS_UserNamePasswordNotConfigured";
    public static final String OS_UnknownHostError = "OS_UnknownHostError";
    public static final String OS_ExceptionLoggingToNasServer = "OS_ExceptionLoggingToNasServer";
    public static final String OS_ErrorGettingInfoFromNasServer = "OS_ErrorGettingInfoFromNasServer";
    public static final String OS_IpmiIpAddressNotSetForServerWithInterface = "OS_IpmiIpAddressNotSetForServerWithInterface";
    public static final String OS_ExceptionRunningIpmiMethod = "OS_ExceptionRunningIpmiMethod";
    public static final String OS_UnknownMethodForNas = "OS_UnknownMethodForNas";

    public static final String OS_SpecifyComponentsToBackup = "OS_SpecifyComponentsToBackup";
    public static final String OS_InvalidResultData = "OS_InvalidResultData";
    public static final String OS_NotScheduledBackupSet = "OS_NotScheduledBackupSet";
    public static final String OS_OneTimeScheduledAt = "OS_OneTimeScheduledAt";
    public static final String OS_Occurs = "OS_Occurs";
    public static final String OS_EveryWeekday = "OS_EveryWeekday";
    public static final String OS_EveryDayOn = "OS_EveryDayOn";
    public static final String OS_And = "OS_And";
    public static final String OS_EveryMonthOn = "OS_EveryMonthOn";
    public static final String OS_Day = "OS_Day";
    public static final String OS_WeekendDay = "OS_WeekendDay";
    public static final String OS_Weekday = "OS_Weekday";
    public static final String OS_At = "OS_At";
    public static final String OS_NoDataReturnedFromCommandExecution = "OS_NoDataReturnedFromCommandExecution";
    public static final String OS_ErrorProcessingXmlResult = "OS_ErrorProcessingXmlResult";
    public static final String OS_RmsExceptionRunningXmlCommand = "OS_RmsExceptionRunningXmlCommand";
    public static final String OS_ExceptionRunningXmlCommand = "OS_ExceptionRunningXmlCommand";
    public static final String OS_NoObjectFoundOnGet = "OS_NoObjectFoundOnGet";
    public static final String OS_NoObjectFoundOnGetWithFilter = "OS_NoObjectFoundOnGetWithFilter";
    public static final String OS_RequestedObjectTypeNotFoundInCommandResults = "OS_RequestedObjectTypeNotFoundInCommandResults";
    public static final String OS_UnknownErrorOccuredCreatingBackupSet = "OS_UnknownErrorOccuredCreatingBackupSet";
    public static final String OS_AsyncProcessFailed = "OS_AsyncProcessFailed";
    public static final String OS_ExceptionRunningRmsDirectCommand = "OS_ExceptionRunningRmsDirectCommand";
    public static final String OS_ExceptionSendingPing = "OS_ExceptionSendingPing";
    public static final String OS_NullErrorReturnedByRmsCommandResult = "OS_NullErrorReturnedByRmsCommandResult";

    public static final String OS_AddRdmToVm = "OS_AddRdmToVm";
    public static final String OS_ReturnedNullGettingHosts = "OS_ReturnedNullGettingHosts";
    public static final String OS_ReturnedNullGettingHostName = "OS_ReturnedNullGettingHostName";
    public static final String OS_ReturnedNullGettingHostDatastoreSystem = "OS_ReturnedNullGettingHostDatastoreSystem";
    public static final String OS_ReturnedNullGettingHostStorageSystem = "OS_ReturnedNullGettingHostStorageSystem";
    public static final String OS_RescanHbasAndVmfsOnHost = "OS_RescanHbasAndVmfsOnHost";
    public static final String OS_ReturnedNullGettingScsiDisks = "OS_ReturnedNullGettingScsiDisks";
    public static final String OS_AvailableDisksForVmfsHost = "OS_AvailableDisksForVmfsHost";
    public static final String OS_ReturnedNullGettingDiskGuid = "OS_ReturnedNullGettingDiskGuid";
    public static final String OS_ReturnedNullGettingDiskDeviceName = "OS_ReturnedNullGettingDiskDeviceName";
    public static final String OS_ReturnedNullGettingVMs = "OS_ReturnedNullGettingVMs";
    public static final String OS_ReturnedNullGettingVMConfig = "OS_ReturnedNullGettingVMConfig";
    public static final String OS_ReturnedNullGettingVMUuid = "OS_ReturnedNullGettingVMUuid";
    public static final String OS_UnassignedDiskNotFoundWithDeviceId = "OS_UnassignedDiskNotFoundWithDeviceId";
    public static final String OS_NoVMFoundWithCorrectId = "OS_NoVMFoundWithCorrectId";
    public static final String OS_ReturnedNullGettingVMDatastores = "OS_ReturnedNullGettingVMDatastores";
    public static final String OS_NoDatastoresFoundOnVM = "OS_NoDatastoresFoundOnVM";
    public static final String OS_ReturnedNullGettingVMHardware = "OS_ReturnedNullGettingVMHardware";
    public static final String OS_ReturnedNullGettingVMDeviceList = "OS_ReturnedNullGettingVMDeviceList";
    public static final String OS_ReturnedNullGettingUnitNumber = "OS_ReturnedNullGettingUnitNumber";
    public static final String OS_NoScsiControllerFoundForVM = "OS_NoScsiControllerFoundForVM";
    public static final String OS_ReturnedNullGettingDatastoreName = "OS_ReturnedNullGettingDatastoreName";
    public static final String OS_ReturnedNullGettingControllerInfo = "OS_ReturnedNullGettingControllerInfo";
    public static final String OS_ReturnedNullGettingDatastoreMor = "OS_ReturnedNullGettingDatastoreMor";
    public static final String OS_ErrorAddingVirtualDiskToVM = "OS_ErrorAddingVirtualDiskToVM";
    public static final String OS_ReturnedNullGettingHostRuntimeInfo = "OS_ReturnedNullGettingHostRuntimeInfo";
    public static final String OS_ReturnedNullGettingHostRuntimeState = "OS_ReturnedNullGettingHostRuntimeState";
    public static final String OS_HostSystemNotConnected = "OS_HostSystemNotConnected";
    public static final String OS_ReturnedNullGettingConfigInfoFromHost = "OS_ReturnedNullGettingConfigInfoFromHost";
    public static final String OS_ReturnedNullGettingStorageInfoFromHost = "OS_ReturnedNullGettingStorageInfoFromHost";
    public static final String OS_ReturnedNullGettingStorageSystemFromHost = "OS_ReturnedNullGettingStorageSystemFromHost";
    public static final String OS_ReturnedNullGettingHbaInfoFromHost = "OS_ReturnedNullGettingHbaInfoFromHost";
    public static final String OS_ReturnedNullGettingIscsiNameFromHost = "OS_ReturnedNullGettingIscsiNameFromHost";
    public static final String OS_ReturnedNullGettingIscsiOptionsFromHost = "OS_ReturnedNullGettingIscsiOptionsFromHost";
    public static final String OS_ReturnedNullGettingFirewallSystemFromHost = "OS_ReturnedNullGettingFirewallSystemFromHost";
    public static final String OS_ReturnedNullGettingFirewallRuleSetLabel = "OS_ReturnedNullGettingFirewallRuleSetLabel";
    public static final String OS_ReturnedNullGettingFirewallRuleSetKey = "OS_ReturnedNullGettingFirewallRuleSetKey";
    public static final String OS_ErrorEnablingRuleset = "OS_ErrorEnablingRuleset";
    public static final String OS_IscsiHbaNotFoundForInitiators = "OS_IscsiHbaNotFoundForInitiators";
    public static final String OS_ErrorAddingIscsiTarget = "OS_ErrorAddingIscsiTarget";
    public static final String OS_ErrorRefreshingStorageSystem = "OS_ErrorRefreshingStorageSystem";
    public static final String OS_CreateDatastore = "OS_CreateDatastore";
    public static final String OS_ReturnedNullGettingClusters = "OS_ReturnedNullGettingClusters";
    public static final String OS_ReturnedNullGettingHostsFromCluster = "OS_ReturnedNullGettingHostsFromCluster";
    public static final String OS_ReturnedNullGettingHostConfig = "OS_ReturnedNullGettingHostConfig";
    public static final String OS_ErrorGettingScsiDisks = "OS_ErrorGettingScsiDisks";
    public static final String OS_ReturnedNullGettingDiskDevicePath = "OS_ReturnedNullGettingDiskDevicePath";
    public static final String OS_ErrorQueryingUnresolvedVmfsVolumesOnHost = "OS_ErrorQueryingUnresolvedVmfsVolumesOnHost";
    public static final String OS_ErrorQueryingDatastoreOptions = "OS_ErrorQueryingDatastoreOptions";
    public static final String OS_ErrorCreatingDatastore = "OS_ErrorCreatingDatastore";
    public static final String OS_DatastoreNotCreatedProperlyOnHost = "OS_DatastoreNotCreatedProperlyOnHost";
    public static final String OS_ErrorGettingHostName = "OS_ErrorGettingHostName";
    public static final String OS_DiskNotAvailableToCreateDatastore = "OS_DiskNotAvailableToCreateDatastore";
    public static final String OS_CreateVMSnapshot = "OS_CreateVMSnapshot";
    public static final String OS_VMNotFoundForID = "OS_VMNotFoundForID";
    public static final String OS_ErrorCreatingSnapshotOnVM = "OS_ErrorCreatingSnapshotOnVM";
    public static final String OS_ExpandDatastore = "OS_ExpandDatastore";
    public static final String OS_DatastoreCannotBeExpanded = "OS_DatastoreCannotBeExpanded";
    public static final String OS_HostSystemNotFound = "OS_HostSystemNotFound";
    public static final String OS_MethodDoesNotExist = "OS_MethodDoesNotExist";

    public static final String OS_RemoveDatastore = "OS_RemoveDatastore";
    public static final String OS_ReturnedNullGettingRawFileName = "OS_ReturnedNullGettingRawFileName";
    public static final String OS_ReturnedNullGettingRawDeviceName = "OS_ReturnedNullGettingRawDeviceName";
    public static final String OS_ErrorRemovingDatastore = "OS_ErrorRemovingDatastore";
    public static final String OS_ReturnedNullGettingDatastoreInfo = "OS_ReturnedNullGettingDatastoreInfo";
    public static final String OS_ReturnedNullGettingDatastoreUrl = "OS_ReturnedNullGettingDatastoreUrl";
    public static final String OS_ReturnedNullGettingClusterName = "OS_ReturnedNullGettingClusterName";
    public static final String OS_ReturnedNullGettingHostList = "OS_ReturnedNullGettingHostList";
    public static final String OS_ReturnedNullGettingVMExtents = "OS_ReturnedNullGettingVMExtents";
    public static final String OS_ReturnedNullGettingExtentDevicePath = "OS_ReturnedNullGettingExtentDevicePath";
    public static final String OS_ReturnedNullGettingVmfsUuid = "OS_ReturnedNullGettingVmfsUuid";
    public static final String OS_ReturnedNullGettingVmfsLabel = "OS_ReturnedNullGettingVmfsLabel";
    public static final String OS_ErrorResignaturing = "OS_ErrorResignaturing";
    public static final String OS_ReturnedNullGettingLunUuid = "OS_ReturnedNullGettingLunUuid";
    public static final String OS_ReturnedNullGettingDatastores = "OS_ReturnedNullGettingDatastores";
    public static final String OS_ReturnedNullGettingLunCanonicalName = "OS_ReturnedNullGettingLunCanonicalName";
    public static final String OS_ReturnedNullGettingVmfsInfo = "OS_ReturnedNullGettingVmfsInfo";
    public static final String OS_ReturnedNullGettingVmfsExtents = "OS_ReturnedNullGettingVmfsExtents";
    public static final String OS_ReturnedNullGettingLunDiskName = "OS_ReturnedNullGettingLunDiskName";
    public static final String OS_HostNotConnected = "OS_HostNotConnected";
    public static final String OS_VMWarePropertyIsNull = "OS_VMWarePropertyIsNull";
    public static final String OS_VmwarePropertyHashSize = "OS_VmwarePropertyHashSize";

    public static final String OS_ErrorConnectingToVmwareServer = "OS_ErrorConnectingToVmwareServer";
    public static final String OS_VmwareConnectionLost = "OS_VmwareConnectionLost";
    public static final String OS_ReconnectForRescan = "OS_ReconnectForRescan";
    public static final String OS_ErrorAddingIscsiTargetHost = "OS_ErrorAddingIscsiTargetHost";
    public static final String OS_NullCapabilities = "OS_NullCapabilities";
    public static final String OS_NullServiceContent = "OS_NullServiceContent";
    public static final String OS_NullAbout = "OS_NullAbout";
    public static final String OS_ErrorRunningVmwareMethod = "OS_ErrorRunningVmwareMethod";

    public static final String OS_ReturnedNullGettingHostsforRescanAll = "OS_ReturnedNullGettingHostsforRescanAll";
    public static final String OS_ReturnedNullGettingClusterList = "OS_ReturnedNullGettingClusterList";
    public static final String OS_ReturnedNullGettingNameFromHost = "OS_ReturnedNullGettingNameFromHost";
    public static final String OS_ReturnedNullGettingHostListFromCluster = "OS_ReturnedNullGettingHostListFromCluster";
    public static final String OS_ExceptionGatheringInfo = "OS_ExceptionGatheringInfo";
    public static final String OS_ReturnedNullGettingConfigInfo = "OS_ReturnedNullGettingConfigInfo";
    public static final String OS_ReturnedNullGettingSummaryFromHost = "OS_ReturnedNullGettingSummaryFromHost";
    public static final String OS_ReturnedNullGettingHostConfigStatus = "OS_ReturnedNullGettingHostConfigStatus";
    public static final String OS_ReturnedNullGettingHostOverallStatus = "OS_ReturnedNullGettingHostOverallStatus";
    public static final String OS_ReturnedNullGettingStorageInfo = "OS_ReturnedNullGettingStorageInfo";
    public static final String OS_ReturnedNullGettingDatastoresFromHost = "OS_ReturnedNullGettingDatastoresFromHost";
    public static final String OS_ReturnedNullGettingInfoForDatastore = "OS_ReturnedNullGettingInfoForDatastore";
    public static final String OS_ReturnedNullGettingVmfsInfoFromDatastore = "OS_ReturnedNullGettingVmfsInfoFromDatastore";
    public static final String OS_ReturnedNullGettingExtentInfoFromDatastore = "OS_ReturnedNullGettingExtentInfoFromDatastore";
    public static final String OS_VMConfigIsNull = "OS_VMConfigIsNull";
    public static final String OS_VMSummaryIsNull = "OS_VMSummaryIsNull";
    public static final String OS_VMGuestInfoIsNull = "OS_VMGuestInfoIsNull";
    public static final String OS_HostScsiLunIsNull = "OS_HostScsiLunIsNull";
    public static final String OS_DatastoresNotFoundFromVM = "OS_DatastoresNotFoundFromVM";
    public static final String OS_DatastoreInfoIsNull = "OS_DatastoreInfoIsNull";
    public static final String OS_VMHardwareIsNull = "OS_VMHardwareIsNull";
    public static final String OS_VMVirtualDeviceIsNull = "OS_VMVirtualDeviceIsNull";
    public static final String OS_VMDatastoreIsNull = "OS_VMDatastoreIsNull";

    public static final String OS_RescanForVolumesOnAllServers = "OS_RescanForVolumesOnAllServers";
    public static final String OS_RescanForVolumesOnAllServer = "OS_RescanForVolumesOnAllServer";
    public static final String OS_Finished = "OS_Finished";
    public static final String OS_NoIPv4AddressFound = "OS_NoIPv4AddressFound";
    public static final String OS_NumberOfSectorsPerClusterWasZero = "OS_NumberOfSectorsPerClusterWasZero";
    public static final String OS_NumberOfBytesPerSectorWasZero = "OS_NumberOfBytesPerSectorWasZero";
    public static final String OS_NoOperatingDefinitionFoundForDisk = "OS_NoOperatingDefinitionFoundForDisk";
    public static final String OS_SectorSizeWasZero = "OS_SectorSizeWasZero";
    public static final String OS_NoLogicalToPhysicalConversionAvailable = "OS_NoLogicalToPhysicalConversionAvailable";
    public static final String OS_ExceptionConnectingWithDataCollector = "OS_ExceptionConnectingWithDataCollector";
    public static final String OS_ErrorReturnedFromDC = "OS_ErrorReturnedFromDC";
    public static final String OS_ExceptionRegisteringWithDataCollector = "OS_ExceptionRegisteringWithDataCollector";
    public static final String OS_ErrorConnectingtoDataCollector = "OS_ErrorConnectingtoDataCollector";
    public static final String OS_LogonUserFailed = "OS_LogonUserFailed";
    public static final String OS_DuplicateTokenFailed = "OS_DuplicateTokenFailed";
    public static final String OS_AddingVolumeAsClusterVolume = "OS_AddingVolumeAsClusterVolume";
    public static final String OS_RescanningDisks = "OS_RescanningDisks";
    public static final String OS_GatheringRequirements = "OS_GatheringRequirements";
    public static final String OS_DeletingSpace = "OS_DeletingSpace";
    public static final String OS_SettingDiskToOnline = "OS_SettingDiskToOnline";
    public static final String OS_FormattingAndCreatingVolume = "OS_FormattingAndCreatingVolume";
    public static final String OS_SuccessfullyFinishedProcess = "OS_SuccessfullyFinishedProcess";
    public static final String OS_AssignDriveLetter = "OS_AssignDriveLetter";
    public static final String OS_RescanningForVolume = "OS_RescanningForVolume";
    public static final String OS_ErrorRescanningForVolumeOnServer = "OS_ErrorRescanningForVolumeOnServer";
    public static final String OS_DiskForVolumeNotFound = "OS_DiskForVolumeNotFound";
    public static final String OS_ErrorGettingVolumes = "OS_ErrorGettingVolumes";
    public static final String OS_CheckingIfMountPoint = "OS_CheckingIfMountPoint";
    public static final String OS_MountPointIsNotEmpty = "OS_MountPointIsNotEmpty";
    public static final String OS_ErrorCreatingMountPointDirectory = "OS_ErrorCreatingMountPointDirectory";
    public static final String OS_NoDriveLettersAvailable = "OS_NoDriveLettersAvailable";
    public static final String OS_CheckingIfDriveLetterIsAvailable = "OS_CheckingIfDriveLetterIsAvailable";
    public static final String OS_DriveLetterNotInCorrectFormat = "OS_DriveLetterNotInCorrectFormat";
    public static final String OS_UnableToDetermineAvailableDriveLetter = "OS_UnableToDetermineAvailableDriveLetter";
    public static final String OS_ErrorConnectingToVDSService = "OS_ErrorConnectingToVDSService";
    public static final String OS_WindowsVolumeForSCVolumeNotFound = "OS_WindowsVolumeForSCVolumeNotFound";
    public static final String OS_MoreThanOneWindowsVolumeFound = "OS_MoreThanOneWindowsVolumeFound";
    public static final String OS_RemovingExistingDriveLetterOrMountPoint = "OS_RemovingExistingDriveLetterOrMountPoint";
    public static final String OS_ErrorAssigningDriveOrMountPoint = "OS_ErrorAssigningDriveOrMountPoint";
    public static final String OS_AssigningDriveLetterOrMountPointToVolume = "OS_AssigningDriveLetterOrMountPointToVolume";
    public static final String OS_ExceptionRunningProcess = "OS_ExceptionRunningProcess";
    public static final String OS_ExceptionCreatingClusterVolume = "OS_ExceptionCreatingClusterVolume";

    public static final String OS_ServerAgentTrue = "OS_ServerAgentTrue";
    public static final String OS_ServerAgentFalse = "OS_ServerAgentFalse";

    public static final String OS_SetTheVolumeLabel = "OS_SetTheVolumeLabel";
    public static final String OS_ErrorSettingDiskToBeOnline = "OS_ErrorSettingDiskToBeOnline";
    public static final String OS_NoFreeSpaceInDiskToFormatVolume = "OS_NoFreeSpaceInDiskToFormatVolume";
    public static final String OS_ErrorSettingDisk = "OS_ErrorSettingDisk";
    public static final String OS_ErrorCreatingVolume = "OS_ErrorCreatingVolume";
    public static final String OS_ExceptionGettingOSInfo = "OS_ExceptionGettingOSInfo";
    public static final String OS_CreatingDirectory = "OS_CreatingDirectory";
    public static final String OS_CreatingSpace = "OS_CreatingSpace";
    public static final String OS_StartingProcess = "OS_StartingProcess";
    public static final String OS_NoWin32_DiskDriveFound = "OS_NoWin32_DiskDriveFound";
    public static final String OS_NoMSClusterAvailableDiskFound = "OS_NoMSClusterAvailableDiskFound";
    public static final String OS_ExceptionCreatingiSCSITarget = "OS_ExceptionCreatingiSCSITarget";
    public static final String OS_ErrorCreatingiSCSITargetPortal = "OS_ErrorCreatingiSCSITargetPortal";
    public static final String OS_ExceptionLoggingOntoiSCSITargetPortal = "OS_ExceptionLoggingOntoiSCSITargetPortal";
    public static final String OS_ExceptionGettingVDSService = "OS_ExceptionGettingVDSService";
    public static final String OS_DriveDoesntExists = "OS_DriveDoesntExists";
    public static final String OS_DriveDoesntHaveEnoughFreeSpace = "OS_DriveDoesntHaveEnoughFreeSpace";
    public static final String OS_ExceptionCreatingDirectory = "OS_ExceptionCreatingDirectory";
    public static final String OS_HyperVNotInstalledOnThisMachine = "OS_HyperVNotInstalledOnThisMachine";
    public static final String OS_UnableToGetFileSystemInformation = "OS_UnableToGetFileSystemInformation";
    public static final String OS_FreeSpaceOnlySupportsNTFSVolume = "OS_FreeSpaceOnlySupportsNTFSVolume";
    public static final String OS_FreeSpaceOnlySupportsVolumeWithSinglePhysicalDevice = "OS_FreeSpaceOnlySupportsVolumeWithSinglePhysicalDevice";
    public static final String OS_FreeSpaceOnlySupportsVolumeLessThan4TB = "OS_FreeSpaceOnlySupportsVolumeLessThan4TB";
    public static final String OS_NoExtentsFound = "OS_NoExtentsFound";
    public static final String OS_NotASupportedFileSystem = "OS_NotASupportedFileSystem";
    public static final String OS_SuccessfullyFinishedRunningFreeIO = "OS_SuccessfullyFinishedRunningFreeIO";

    public static final String OS_GatherFreeExtentInformation = "OS_GatherFreeExtentInformation";
    public static final String OS_GatherPhysicalDiskInformation = "OS_GatherPhysicalDiskInformation";
    public static final String OS_GettingVolumeExtents = "OS_GettingVolumeExtents";
    public static final String OS_CheckingIfVolumeIsSupported = "OS_CheckingIfVolumeIsSupported";

    public static final String OS_CannotObtainFreeList = "OS_CannotObtainFreeList";
    public static final String OS_ExceptionGatheringFreeExtents = "OS_ExceptionGatheringFreeExtents";
    public static final String OS_ExceptionGatheringPhysicalDiskInformation = "OS_ExceptionGatheringPhysicalDiskInformation";
    public static final String OS_NotASupportedVolumeType = "OS_NotASupportedVolumeType";
    public static final String OS_ErrorInState = "OS_ErrorInState";
    public static final String OS_ExceptionGettingInformation = "OS_ExceptionGettingInformation";

    public static final String OS_ErrorConnectingToVDSServiceToGetHBAInfo = "OS_ErrorConnectingToVDSServiceToGetHBAInfo";
    public static final String OS_ErrorGettingHBAPortInfo = "OS_ErrorGettingHBAPortInfo";
    public static final String OS_ErrorConnectingToVDSServicetoGetIscsiInfo = "OS_ErrorConnectingToVDSServicetoGetIscsiInfo";
    public static final String OS_ErrorGettingiSCSIInformationFromVDS = "OS_ErrorGettingiSCSIInformationFromVDS";

    public static final String OS_StartMethodMustHaveAttributeFor = "OS_StartMethodMustHaveAttributeFor";
    public static final String OS_StartMethodAttributeMustHaveALength = "OS_StartMethodAttributeMustHaveALength";
    public static final String OS_VolFreeSpaceProcessStartMethodMustHaveVolName = "OS_VolFreeSpaceProcessStartMethodMustHaveVolName";
    public static final String OS_StartMethodAttributeMustBeGreaterThanZero = "OS_StartMethodAttributeMustBeGreaterThanZero";
    public static final String OS_CheckDirectoryMustHaveAttributeForDirectory = "OS_CheckDirectoryMustHaveAttributeForDirectory";
    public static final String OS_Index = "OS_Index";
    public static final String OS_Directory = "OS_Directory";

    public static final String OS_HyperVObjectDoesntSupportTheMethod = "OS_HyperVObjectDoesntSupportTheMethod";
    public static final String OS_OSVolumeDoesntSupportTheMethod = "OS_OSVolumeDoesntSupportTheMethod";

    public static final String OS_BaseProcessGetMethodMustHave = "OS_BaseProcessGetMethodMustHave";
    public static final String OS_BaseProcessGetMethodAttrMustHaveAValue = "OS_BaseProcessGetMethodAttrMustHaveAValue";
    public static final String OS_BaseProcessGetMethodCouldNotFindProcess = "OS_BaseProcessGetMethodCouldNotFindProcess";
    public static final String OS_ThinDiskDoesntSupportTheMethod = "OS_ThinDiskDoesntSupportTheMethod";
    public static final String OS_VdsCreateVolumeDoesntSupportTheMethod =
            "OS_VdsCreateVolumeDoesntSupportTheMethod";
    public static final String OS_ThinDiskMustHaveAttributeForVolName = "OS_ThinDiskMustHaveAttributeForVolName";
    public static final String OS_ThinDiskAttrMustHaveALength = "OS_ThinDiskAttrMustHaveALength";
    public static final String OS_ThinDiskAttrValueMustBeGreaterThanZero = "OS_ThinDiskAttrValueMustBeGreaterThanZero";
    public static final String OS_ServerDoesntSupportTheMethod = "OS_ServerDoesntSupportTheMethod";
    public static final String OS_VolFreeSpaceProcessGetMethodMustHave = "OS_VolFreeSpaceProcessGetMethodMustHave";
    public static final String OS_VolFreeSpaceProcessAttrValueMustbe = "OS_VolFreeSpaceProcessAttrValueMustbe";
    public static final String OS_VolFreeSpaceProcessGetMethodCouldNotFindProcess = "OS_VolFreeSpaceProcessGetMethodCouldNotFindProcess";

    public static final String OS_ErrorXmlFileIsEmpty = "OS_ErrorXmlFileIsEmpty";
    public static final String OS_ErrorXmlDoesntStartWith = "OS_ErrorXmlDoesntStartWith";
    public static final String OS_CommandAttributeNotFound = "OS_CommandAttributeNotFound";
    public static final String OS_ObjectTypeAttributeNotFound = "OS_ObjectTypeAttributeNotFound";
    public static final String OS_UnknownCommandAndObjectType = "OS_UnknownCommandAndObjectType";

    /**
     * These keys use the Object_ prefix rather than OS_. The lookup uses only the string value, so
     * the prefix carries no meaning to the getMessage methods.
     */
    public static final String Object_Name = "Object_Name";
    public static final String Object_IpAddress = "Object_IpAddress";
    public static final String Object_Label = "Object_Label";
    public static final String Object_SerialNumber = "Object_SerialNumber";
    public static final String Object_TotalSpace = "Object_TotalSpace";
    public static final String Object_FreeSpace = "Object_FreeSpace";
    public static final String Object_UsedSpace = "Object_UsedSpace";
    public static final String Object_LastUpdate = "Object_LastUpdate";
    public static final String Object_UUID = "Object_UUID";
    public static final String Object_IsMPIO = "Object_IsMPIO";

    /***************************************************************************************
     * All the below methods are used to resolve the message from the catalog. Numeric
     * parameters are converted to strings before being passed to the catalog.
     **************************************************************************************/
    public static String getMessage(String catalogId) {
        // Every overload without a Locale parameter passes the inherited nullLocale instead of a
        // caller-chosen locale. The language of the result therefore depends on how
        // CompMessageCatalog treats that value. To choose a language explicitly, use the overloads
        // that take a Locale.
        return catalog.getMessageById(nullLocale, catalogId);
    }

    /**
     * Return the message from the message catalog, based on the locale
     *
     * @param locale
     * @param catalogId The catalog id to be used to get the message.
     */
    public static String getMessage(java.util.Locale locale, String catalogId) {

        // The locale is handed on unchanged, including null. No fallback to nullLocale is applied
        // here.
        return catalog.getMessageById(locale, catalogId);
    }

    public static String getMessage(String sMessageCatalogId, long lVal) {
        // The long is turned into its plain decimal text before the lookup, so the catalog
        // receives a String. For example, 1048576 arrives as "1048576" and -1 as "-1", with no
        // grouping separators added by this class.
        return catalog.getMessageById(nullLocale, sMessageCatalogId, Long.toString(lVal));
    }

    /**
     * Formats a message with four parameters, first two being longs, and last two being Strings.
     *
     * @param messageCatalogId The translation key for translating into the correct language string.
     * @param param1           The first parameter of type long to use in formatting.
     * @param param2           The second parameter of type long to use in formatting.
     * @param param3           The third parameter of type String to use in formatting.
     * @return The message as translated and formatted based on the translation key and parameters.
     */
    public static String getMessage(String messageCatalogId, long param1, long param2, String param3) {
        // Three values follow the id, in order: both longs as plain decimal text, then param3
        // unchanged. Following the numbering described above, param1 fills {0}, param2 fills {1}
        // and param3 fills {2}. For example, (7, 20, "x") gives "7", "20", "x".
        return catalog.getMessageById(nullLocale, messageCatalogId, Long.toString(param1), Long.toString(param2), param3);
    }

    public static String getMessage(String sMessageCatalogId, int iVal) {
        // This uses the same conversion as the long overload. The whole int range converts, so
        // Integer.MIN_VALUE becomes "-2147483648".
        return catalog.getMessageById(nullLocale, sMessageCatalogId, Integer.toString(iVal));
    }

    public static String getMessage(String sMessageCatalogId, int iVal1, int iVal2) {
        // Each int is converted separately and the order is kept, so iVal1 is the first value and
        // iVal2 the second. For example, (2, 5) gives "2", "5".
        return catalog.getMessageById(nullLocale, sMessageCatalogId, Integer.toString(iVal1), Integer.toString(iVal2));
    }

    public static String getMessage(String sMessageCatalogId, String sVal) {
        // sVal is passed through unchanged, including null. No conversion or check happens here.
        return catalog.getMessageById(nullLocale, sMessageCatalogId, sVal);
    }

    /**
     * Returns the message looked up via it's message id in the message catalog. Any place holders are replaced with the
     * values provided in the object array for variable parts of the the message. such as the item name or id. The
     * following are replaced: <br/>
     * {0}: The first object item<br/>
     * {1}: The second object item... etc.
     *
     * @param messageId The id string to use for the lookup of the message
     * @param param1    Define first item to be used for the variable portion of the message
     * @param param2    Define second item to be used for the variable portion of the message
     * @return Returns the translated message string.
     * @see #getMessage(java.util.Locale, String, Object[])
     */
    public static String getMessage(String messageId, String param1, String param2) {
        // The two strings are passed as separate arguments in the given order. Nothing here checks
        // for null.
        return catalog.getMessageById(nullLocale, messageId, param1, param2);
    }

    /**
     * Returns the message looked up via it's message id in the message catalog. Any place holders are replaced with the
     * values provided in the object array for variable parts of the the message. such as the item name or id. The
     * following are replaced: <br/>
     * {0}: The first object item<br/>
     * {1}: The second object item... etc.
     *
     * @param messageId    The id string to use for the lookup of the message
     * @param object       The first item to be used for the variable portion of the message
     * @param nameCategory The second item to be used for the variable portion of the message
     * @return The formatted message
     */
    public static String getMessage(String messageId, BigInteger object, String nameCategory) {
        // Unlike the long and int overloads, this one does not turn the BigInteger into a String.
        // It reaches the catalog as an Object inside the array, so how it is rendered depends on
        // the catalog. For example, 42 arrives as a BigInteger, not as the text "42".
        return catalog.getMessageById(nullLocale, messageId, new Object[]{object, nameCategory});
    }

    /**
     * Returns the message looked up via it's message id in the message catalog. Any place holders are replaced with the
     * values provided in the object array for variable parts of the the message. such as the item name or id. The
     * following are replaced: <br/>
     * {0}: The first object item<br/>
     * {1}: The second object item... etc.
     *
     * @param messageId The id string to use for the lookup of the message
     * @param param1    Define first item to be used for the variable portion of the message
     * @param param2    Define second item to be used for the variable portion of the message
     * @param param3    Define third item to be used for the variable portion of the message
     * @return Returns the translated message.
     * @see #getMessage(java.util.Locale, String, Object[])
     */
    public static String getMessage(String messageId, String param1, String param2, String param3) {
        // param1 to param3 are passed in order as separate arguments. None of them is converted or
        // checked.
        return catalog.getMessageById(nullLocale, messageId, param1, param2, param3);
    }

    public static String getMessage(String messageId, int number, String text1, String text2) {
        // number is converted with Integer.toString and placed before the two texts, so it fills
        // the first placeholder. For example, 3 becomes "3", followed by text1 and text2.
        return catalog.getMessageById(nullLocale, messageId, Integer.toString(number), text1, text2);
    }

    public static String getMessage(String messageId, String param1, String param2, String param3, String param4) {
        // The four strings are packed into one String[] in the given order, instead of being
        // passed as separate arguments as in the three-string overload. A null entry stays null in
        // the array.
        return catalog.getMessageById(nullLocale, messageId, new String[]{param1, param2, param3, param4});
    }


    /**
     * Returns the message looked up via it's message id in the message catalog. Any place holders are replaced with the
     * values provided in the variable number of objects for variable parts of the the message. such as the item name or
     * id. The following are replaced: <br/>
     * {0}: The first object item<br/>
     * {1}: The second object item... etc.
     * @param messageId The message catalog id to use to get the message.
     * @param attrs list of items to be used for the variable portion of the message.
     */
    public static String getMessage(java.util.Locale locale, String messageId, Object... attrs) {
        // Because this is declared varargs, a call with a locale, an id and one or more Strings or
        // other objects resolves here. A call with only a locale and an id picks the two-argument
        // overload above instead, because Java prefers a match that needs no varargs expansion. A
        // call passing a String[] goes to the String[] overload below, since String[] is the more
        // specific type.
        return catalog.getMessageById(locale, messageId, attrs);
    }

    /**
     * Returns the message looked up via it's message id in the message catalog. Any place holders are replaced with the
     * values provided in the object array for variable parts of the the message. such as the item name or id. The
     * following are replaced: <br/>
     * {0}: The first object item<br/>
     * {1}: The second object item... etc.
     *
     * @param messageId  The id string to use for the lookup of the message
     * @param attributes An array of items to be used for the variable portion of the message
     * @return Returns the translated message string.
     * @see #getMessage(java.util.Locale, String, Object[])
     */
    public static String getMessage(String messageId, String[] attributes) {
        // A String[] argument resolves here rather than to the Object[] overload, because String[]
        // is the more specific type. A bare null as the second argument does not compile, since it
        // fits this overload and the single-String overload equally well. A null array cast to
        // String[] is handed on as null.
        return catalog.getMessageById(nullLocale, messageId, attributes);
    }

    /**
     * Returns the message looked up via it's message id in the message catalog. Any place holders are replaced with the
     * values provided in the object array for variable parts of the the message. such as the item name or id. The
     * following are replaced: <br/>
     * {0}: The first object item<br/>
     * {1}: The second object item... etc.
     *
     * @param locale     The locale to look up
     * @param messageId  The id string to use for the lookup of the message
     * @param attributes An array of items to be used for the variable portion of the message
     * @return Returns the translated message string.
     * @see #getMessage(java.util.Locale, String, Object[])
     */
    public static String getMessage(java.util.Locale locale, String messageId, String[] attributes) {
        // This behaves like the String[] overload without a locale, except that the given locale
        // is passed on unchanged instead of nullLocale.
        return catalog.getMessageById(locale, messageId, attributes);
    }

    /**
     * Returns the message looked up via it's message id in the message catalog. Any place holders are replaced with the
     * values provided in the object array for variable parts of the the message. such as the item name or id. The
     * following are replaced: <br/>
     * {0}: The first object item<br/>
     * {1}: The second object item... etc.
     *
     * @param messageId  The id string to use for the lookup of the message
     * @param attributes An array of items to be used for the variable portion of the message
     * @return Returns the translated message string.
     * @see #getMessage(java.util.Locale, String, Object[])
     */

    public static String getMessage(String messageId, Object[] attributes) {
        // This is not varargs, so callers must build the array themselves. It takes Object[] so
        // that values of mixed types, such as an unconverted BigInteger, can be passed. A String[]
        // argument goes to the String[] overload instead.
        return catalog.getMessageById(nullLocale, messageId, attributes);
    }

}
