/*
 * Translates icon names from the Lucide set into Material Design ImageVector values for Compose
 * UI. A caller passes a name to getIcon, which asks getMaterialIcon for a match and substitutes an
 * outlined circle when there is none, so a screen always gets something it can draw.
 * getMaterialIcon first normalises the name by removing one leading "Lucide" and one trailing
 * "Icon". It then checks a short brand list without regard to case, and after that a large table
 * of exact, case-sensitive names. Nothing is stored between calls, so each result depends only on
 * the string passed in.
 */
package io.selrator.compose.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.*
import androidx.compose.material.icons.automirrored.outlined.*
import androidx.compose.material.icons.filled.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds no state and needs no setup. Each lookup is a pure function of its argument, so the same
 * name always gives the same mapping, and any number of composables can call it in any order.
 */
object IconMapper {

    /**
     * Gets an icon by its Lucide name.
     * Returns an outlined Circle icon if the icon is not found.
     *
     * @param iconName The Lucide icon name to look up
     * @return The corresponding ImageVector or Circle (outlined) as fallback
     */
    fun getIcon(iconName: String): ImageVector {
        // Never returns null. An unknown, mistyped or wrong-case name such as "plus" gets the
        // outlined circle instead of failing. For example, "LucideTrash2Icon" normalises to
        // "Trash2" and returns Outlined.Delete, while "Trash3" has no entry and returns
        // Outlined.Circle. "Circle" and "Disc" also map to that same outlined circle, so the
        // result here cannot separate a real match from the fallback. Callers that need to know
        // whether a name matched should call getMaterialIcon and check for null.
        return getMaterialIcon(iconName) ?: Icons.Outlined.Circle
    }

    /**
     * Maps Lucide icon names to Material Design icons.
     * A leading "Lucide" and a trailing "Icon" are stripped before the lookup.
     *
     * @param lucideIconName The Lucide icon name
     * @return The corresponding Material ImageVector, or null if not found
     */
    @Suppress("CyclomaticComplexMethod")
    fun getMaterialIcon(lucideIconName: String): ImageVector? {
        // Handle "Plus", "LucidePlus" and "PlusIcon" formats
        var name = lucideIconName
        // Removes only one leading "Lucide", and the check is case-sensitive. "lucidePlus" keeps
        // its prefix and ends up unmatched, and "LucideLucidePlus" becomes "LucidePlus", which is
        // not in the table either. The prefix is removed before the suffix so that a name carrying
        // both, such as "LucidePlusIcon", loses both.
        if (name.startsWith("Lucide")) {
            // 6 is the length of "Lucide", so "LucideBell" becomes "Bell" and maps to
            // Outlined.Notifications. A bare "Lucide" becomes the empty string, which matches no
            // branch and gives null.
            name = name.substring(6)
        }
        // The guard stops a name that is exactly "Icon" from being cut down to an empty string;
        // that name still matches no entry and also ends as null. Because the prefix was removed
        // first, "LucideIcon" reaches this check as "Icon" and is left alone. The test is
        // case-sensitive, so "PlusICON" keeps its ending and fails the lookup.
        if (name.endsWith("Icon") && name != "Icon") {
            // Drops the last four characters, the length of "Icon". For example, "PlusIcon" has 8
            // characters, so substring(0, 4) gives "Plus", which maps to Outlined.Add. Only one
            // suffix is removed, so "PlusIconIcon" becomes "PlusIcon" and is not found.
            name = name.substring(0, name.length - 4)
        }

        // Brand icons map to generic outlined equivalents
        when (name.lowercase()) {
            "github" -> return Icons.Outlined.Code
            "twitter" -> return Icons.Outlined.Tag // Use Tag for #
            "facebook" -> return Icons.Outlined.Facebook
            "google" -> return Icons.Outlined.Person
            "spotify" -> return Icons.Outlined.MusicNote
            "slack" -> return Icons.Outlined.Tag
            "apple" -> return Icons.Outlined.PhoneIphone
            "microsoft" -> return Icons.Outlined.Window
            "discord" -> return Icons.Outlined.Forum
            "linkedin" -> return Icons.Outlined.Work
        }

        // Reached only when the brand step above returned nothing. That step lowercases with
        // Kotlin's locale-independent lowercase(), so "GITHUB" and "GitHub" both return
        // Outlined.Code before this point. Here matching is exact and case-sensitive, and Kotlin
        // takes the first branch equal to the name, or null via else. Many names share one icon,
        // for example "Trash" and "Trash2" both give Outlined.Delete, so the map cannot be
        // reversed. Most entries use the Outlined style. The AutoMirrored entries are flipped by
        // Compose in right-to-left layouts, and a few double chevrons come from Filled.
        return when (name) {
            // AlertTriangle family maps to Warning
            "AlertTriangle" -> Icons.Outlined.Warning
            "Activity" -> Icons.AutoMirrored.Filled.ShowChart
            "AlarmClock" -> Icons.Outlined.Alarm
            "AlarmClockOff" -> Icons.Outlined.AlarmOff
            "AlignCenter" -> Icons.Outlined.FormatAlignCenter
            "AlignJustify" -> Icons.Outlined.FormatAlignJustify
            "AlignLeft" -> Icons.AutoMirrored.Filled.FormatAlignLeft
            "AlignRight" -> Icons.AutoMirrored.Filled.FormatAlignRight
            "AlertCircle" -> Icons.Outlined.ErrorOutline
            "AlertOctagon" -> Icons.Outlined.Error
            "Ambulance" -> Icons.Outlined.LocalHospital
            "Anchor" -> Icons.Outlined.Anchor
            "Antenna" -> Icons.Outlined.CellTower
            "Aperture" -> Icons.Outlined.Camera
            "Apple" -> Icons.Outlined.PhoneIphone
            "Archive" -> Icons.Outlined.Archive
            "AreaChart" -> Icons.Outlined.AreaChart
            "ArrowDown" -> Icons.Outlined.ArrowDownward
            "ArrowDownLeft" -> Icons.Outlined.SouthWest
            "ArrowDownRight" -> Icons.Outlined.SouthEast
            "ArrowLeft" -> Icons.AutoMirrored.Filled.ArrowBack
            "ArrowLeftCircle" -> Icons.Outlined.ArrowCircleLeft
            "ArrowLeftFromLine" -> Icons.Outlined.Login
            "ArrowLeftRight" -> Icons.Outlined.SwapHoriz
            "ArrowLeftSquare" -> Icons.AutoMirrored.Filled.ArrowBack
            "ArrowLeftToLine" -> Icons.Outlined.FirstPage
            "ArrowRight" -> Icons.AutoMirrored.Filled.ArrowForward
            "ArrowRightCircle" -> Icons.Outlined.ArrowCircleRight
            "ArrowRightFromLine" -> Icons.Outlined.Logout
            "ArrowRightSquare" -> Icons.AutoMirrored.Filled.ArrowForward
            "ArrowRightToLine" -> Icons.Outlined.LastPage
            "ArrowUp" -> Icons.Outlined.ArrowUpward
            "ArrowUpCircle" -> Icons.Outlined.ArrowCircleUp
            "ArrowUpLeft" -> Icons.Outlined.NorthWest
            "ArrowUpRight" -> Icons.Outlined.NorthEast
            "Baseline" -> Icons.Outlined.FormatSize
            "Bell" -> Icons.Outlined.Notifications
            "BellMinus" -> Icons.Outlined.NotificationsOff
            "BellOff" -> Icons.Outlined.NotificationsOff
            "BellRing" -> Icons.Outlined.NotificationsActive
            "Bird" -> Icons.Outlined.Pets
            "Bike" -> Icons.AutoMirrored.Filled.DirectionsBike
            "Blend" -> Icons.Outlined.Blender
            "Bluetooth" -> Icons.Outlined.Bluetooth
            "Bold" -> Icons.Outlined.FormatBold
            "BookOpen" -> Icons.Outlined.AutoStories
            "BookMarked" -> Icons.Outlined.CollectionsBookmark
            "Boxes" -> Icons.Outlined.Inventory2
            "Bug" -> Icons.Outlined.BugReport
            "Building" -> Icons.Outlined.Apartment
            "Building2" -> Icons.Outlined.Business
            "Bus" -> Icons.Outlined.DirectionsBus
            "BusFront" -> Icons.Outlined.DirectionsBus
            "Cable" -> Icons.Outlined.Cable
            "Cake" -> Icons.Outlined.Cake
            "Calculator" -> Icons.Outlined.Calculate
            "Calendar" -> Icons.Outlined.CalendarToday
            "CalendarDays" -> Icons.Outlined.CalendarMonth
            "Camera" -> Icons.Outlined.CameraAlt
            "CameraOff" -> Icons.Outlined.NoPhotography
            "Car" -> Icons.Outlined.DirectionsCar
            "Check" -> Icons.Outlined.Check
            "CheckCircle" -> Icons.Outlined.CheckCircle
            "ChevronDown" -> Icons.Outlined.ExpandMore
            "ChevronLeft" -> Icons.Outlined.ChevronLeft
            "ChevronRight" -> Icons.Outlined.ChevronRight
            "ChevronUp" -> Icons.Outlined.ExpandLess
            "ChevronsUpDown" -> Icons.Outlined.UnfoldMore
            "Circle" -> Icons.Outlined.Circle
            "CircleAlert" -> Icons.Outlined.ErrorOutline
            "CircleCheck" -> Icons.Outlined.CheckCircle
            "CircleDashed" -> Icons.Outlined.Pending
            "CircleDollarSign" -> Icons.Outlined.PriceChange
            "Clock" -> Icons.Outlined.Schedule
            "Clipboard" -> Icons.AutoMirrored.Filled.Assignment
            "ClipboardList" -> Icons.Outlined.AssignmentTurnedIn
            "Cloud" -> Icons.Outlined.Cloud
            "Cloudy" -> Icons.Outlined.CloudQueue
            "Code" -> Icons.Outlined.Code
            "Coffee" -> Icons.Outlined.Coffee
            "Cookie" -> Icons.Outlined.Cookie
            "Copy" -> Icons.Outlined.ContentCopy
            "Cpu" -> Icons.Outlined.Memory
            "CreditCard" -> Icons.Outlined.CreditCard
            "Crop" -> Icons.Outlined.Crop
            "Crosshair" -> Icons.Outlined.GpsFixed
            "Cross" -> Icons.Outlined.AddCircle
            "CupSoda" -> Icons.Outlined.LocalDrink
            "Database" -> Icons.Outlined.Storage
            "Download" -> Icons.Outlined.Download
            "Droplet" -> Icons.Outlined.WaterDrop
            "Edit" -> Icons.Outlined.Edit
            "Eye" -> Icons.Outlined.Visibility
            "EyeOff" -> Icons.Outlined.VisibilityOff
            "File" -> Icons.AutoMirrored.Filled.InsertDriveFile
            "FileCode" -> Icons.Outlined.Code
            "FileText" -> Icons.Outlined.Description
            "Folder" -> Icons.Outlined.Folder
            "FolderOpen" -> Icons.Outlined.FolderOpen
            "Gift" -> Icons.Outlined.CardGiftcard
            "Github" -> Icons.Outlined.Code
            "Globe" -> Icons.Outlined.Language
            "Globe2" -> Icons.Outlined.Language
            "Google" -> Icons.Outlined.Person
            "GraduationCap" -> Icons.Outlined.School
            "HardDrive" -> Icons.Outlined.Storage
            "Heart" -> Icons.Outlined.FavoriteBorder
            "HelpCircle" -> Icons.Outlined.Help
            "Hexagon" -> Icons.Outlined.Hexagon
            "Home" -> Icons.Outlined.Home
            "Image" -> Icons.Outlined.Image
            "Inbox" -> Icons.Outlined.Inbox
            "Infinity" -> Icons.Outlined.AllInclusive
            "Info" -> Icons.Outlined.Info
            "Keyboard" -> Icons.Outlined.Keyboard
            "Layers" -> Icons.Outlined.Layers
            "Layout" -> Icons.Outlined.Dashboard
            "LayoutGrid" -> Icons.Outlined.Apps
            "Link" -> Icons.Outlined.Link
            "List" -> Icons.AutoMirrored.Filled.List
            "Lock" -> Icons.Outlined.Lock
            "LockOpen" -> Icons.Outlined.LockOpen
            "Mail" -> Icons.Outlined.Mail
            "MapPin" -> Icons.Outlined.Place
            "Menu" -> Icons.Outlined.Menu
            "MessageCircle" -> Icons.Outlined.ChatBubble
            "Minus" -> Icons.Outlined.Remove
            "MoreHorizontal" -> Icons.Outlined.MoreHoriz
            "MoreVertical" -> Icons.Outlined.MoreVert
            "Mouse" -> Icons.Outlined.Mouse
            "Music" -> Icons.Outlined.MusicNote
            "Navigation" -> Icons.Outlined.Navigation
            "Package" -> Icons.Outlined.Inventory
            "Phone" -> Icons.Outlined.Phone
            "Pin" -> Icons.Outlined.PushPin
            "Plane" -> Icons.Outlined.Flight
            "Play" -> Icons.Outlined.PlayArrow
            "Plus" -> Icons.Outlined.Add
            "Plug" -> Icons.Outlined.Power
            "Power" -> Icons.Outlined.PowerSettingsNew
            "Printer" -> Icons.Outlined.Print
            "QrCode" -> Icons.Outlined.QrCode2
            "Redo" -> Icons.AutoMirrored.Filled.Redo
            "RefreshCw" -> Icons.Outlined.Refresh
            "Repeat" -> Icons.Outlined.Repeat
            "RotateCcw" -> Icons.AutoMirrored.Filled.RotateLeft
            "Rss" -> Icons.Outlined.RssFeed
            "Ruler" -> Icons.Outlined.Straighten
            "Save" -> Icons.Outlined.Save
            "Scale" -> Icons.Outlined.Balance
            "Search" -> Icons.Outlined.Search
            "Send" -> Icons.AutoMirrored.Filled.Send
            "Settings" -> Icons.Outlined.Settings
            "Share" -> Icons.Outlined.Share
            "Share2" -> Icons.Outlined.Share
            "Shield" -> Icons.Outlined.Shield
            "ShieldCheck" -> Icons.Outlined.VerifiedUser
            "Smartphone" -> Icons.Outlined.Smartphone
            "Star" -> Icons.Outlined.StarBorder
            "Sun" -> Icons.Outlined.WbSunny
            "Table" -> Icons.Outlined.TableChart
            "Tablet" -> Icons.Outlined.Tablet
            "Tag" -> Icons.Outlined.Label
            "Target" -> Icons.Outlined.GpsFixed
            "Terminal" -> Icons.Outlined.Terminal
            "Text" -> Icons.Outlined.Notes
            "Thermometer" -> Icons.Outlined.Thermostat
            "Trash" -> Icons.Outlined.Delete
            "Trash2" -> Icons.Outlined.Delete
            "Triangle" -> Icons.Outlined.ChangeHistory
            "Truck" -> Icons.Outlined.LocalShipping
            "TrendingUp" -> Icons.AutoMirrored.Filled.TrendingUp
            "TrendingDown" -> Icons.AutoMirrored.Filled.TrendingDown
            "TrendingFlat" -> Icons.AutoMirrored.Filled.TrendingFlat
            "Trophy" -> Icons.Outlined.EmojiEvents
            "Twitter" -> Icons.Outlined.Tag
            "Type" -> Icons.Outlined.TextFields
            "Underline" -> Icons.Outlined.FormatUnderlined
            "Undo" -> Icons.AutoMirrored.Filled.Undo
            "Unlock" -> Icons.Outlined.LockOpen
            "Upload" -> Icons.Outlined.Upload
            "User" -> Icons.Outlined.Person
            "Users" -> Icons.Outlined.Group
            "Video" -> Icons.Outlined.Videocam
            "Wallet" -> Icons.Outlined.AccountBalanceWallet
            "Watch" -> Icons.Outlined.Watch
            "Waves" -> Icons.Outlined.Waves
            "Webhook" -> Icons.Outlined.Webhook
            "Wifi" -> Icons.Outlined.Wifi
            "WifiOff" -> Icons.Outlined.WifiOff
            "Wine" -> Icons.Outlined.WineBar
            "X" -> Icons.Outlined.Close
            "XCircle" -> Icons.Outlined.Cancel
            "Wrench" -> Icons.Outlined.Build
            "Minimize2" -> Icons.Outlined.FullscreenExit
            "Minimize" -> Icons.Outlined.FullscreenExit
            "Maximize" -> Icons.Outlined.Fullscreen
            "StickyNote" -> Icons.Outlined.StickyNote2
            "Ban" -> Icons.Outlined.Block
            "CaseSensitive" -> Icons.Outlined.TextFormat
            "CaseUpper" -> Icons.Outlined.TextFormat
            "CaseLower" -> Icons.Outlined.TextFormat
            "Gamepad" -> Icons.Outlined.SportsEsports
            "Radio" -> Icons.Outlined.Radio
            "Mic" -> Icons.Outlined.Mic
            "Speaker" -> Icons.Outlined.Speaker
            "ShoppingBasket" -> Icons.Outlined.ShoppingBasket
            "Route" -> Icons.Outlined.Route
            // Food & Drink
            "Pizza" -> Icons.Outlined.LocalPizza
            "Cherry" -> Icons.Outlined.LocalDining
            "Grape" -> Icons.Outlined.LocalDining
            "Carrot" -> Icons.Outlined.Restaurant
            "Salad" -> Icons.Outlined.SetMeal
            "Sandwich" -> Icons.Outlined.LunchDining
            "Candy" -> Icons.Outlined.Cookie
            // Transport
            "PlaneTakeoff" -> Icons.Outlined.FlightTakeoff
            "Rocket" -> Icons.Outlined.RocketLaunch
            "CarFront" -> Icons.Outlined.DirectionsCar
            "TramFront" -> Icons.Outlined.Tram
            "TrainFront" -> Icons.Outlined.DirectionsRailway
            "Sailboat" -> Icons.Outlined.Sailing
            // Weather & Nature
            "Zap" -> Icons.Outlined.FlashOn
            "Snowflake" -> Icons.Outlined.AcUnit
            "CloudDrizzle" -> Icons.Outlined.Grain
            "Umbrella" -> Icons.Outlined.Umbrella
            "MountainSnow" -> Icons.Outlined.Terrain
            "Flame" -> Icons.Outlined.LocalFireDepartment
            "Sunset" -> Icons.Outlined.WbTwilight
            "Tent" -> Icons.Outlined.Cabin
            "Leaf" -> Icons.Outlined.Eco
            "Clover" -> Icons.Outlined.Spa
            "Sprout" -> Icons.Outlined.Spa
            "Compass" -> Icons.Outlined.Explore
            // Print & Media
            "Bookmark" -> Icons.Outlined.Bookmark
            // Money
            "Coins" -> Icons.Outlined.MonetizationOn
            // Health
            "Atom" -> Icons.Outlined.Science
            "FlaskConical" -> Icons.Outlined.Science
            "TestTube" -> Icons.Outlined.Science
            "TestTube2" -> Icons.Outlined.Science
            // Office
            "Group" -> Icons.Outlined.GroupWork
            "Columns2" -> Icons.Outlined.ViewColumn
            "LayoutList" -> Icons.Outlined.ViewList
            // Finance
            "HandCoins" -> Icons.Outlined.Savings
            "PackagePlus" -> Icons.Outlined.AddBox
            "PackageMinus" -> Icons.Outlined.IndeterminateCheckBox
            "PlusCircle" -> Icons.Outlined.AddCircle
            "MinusCircle" -> Icons.Outlined.RemoveCircle
            "Percent" -> Icons.Outlined.Percent
            "Receipt" -> Icons.Outlined.Receipt
            "Banknote" -> Icons.Outlined.Money
            "BadgeEuro" -> Icons.Outlined.Euro
            "IndianRupee" -> Icons.Outlined.CurrencyRupee
            "DollarSign" -> Icons.Outlined.AttachMoney
            "JapaneseYen" -> Icons.Outlined.CurrencyYen
            "PoundSterling" -> Icons.Outlined.CurrencyPound
            "RussianRuble" -> Icons.Outlined.Money
            "SwissFranc" -> Icons.Outlined.Money
            // Health
            "Pill" -> Icons.Outlined.Medication
            "Egg" -> Icons.Outlined.EggAlt
            "Flower2" -> Icons.Outlined.LocalFlorist
            "Dna" -> Icons.Outlined.Biotech
            "HeartPulse" -> Icons.Outlined.MonitorHeart
            "Syringe" -> Icons.Outlined.Vaccines
            "ThermometerSnowflake" -> Icons.Outlined.AcUnit
            "Microscope" -> Icons.Outlined.Biotech
            "Dumbbell" -> Icons.Outlined.FitnessCenter
            "Stethoscope" -> Icons.Outlined.MedicalServices
            "Ear" -> Icons.Outlined.Hearing
            "EarOff" -> Icons.Outlined.HearingDisabled
            "ScanLine" -> Icons.Outlined.DocumentScanner
            "Wheelchair" -> Icons.AutoMirrored.Filled.Accessible
            // Office
            "CalendarPlus" -> Icons.Outlined.EventNote
            "Briefcase" -> Icons.Outlined.Work
            "Kanban" -> Icons.Outlined.ViewKanban
            "Smile" -> Icons.Outlined.SentimentSatisfied
            "Frown" -> Icons.Outlined.SentimentDissatisfied
            // Shopping
            "Badge" -> Icons.Outlined.Verified
            "BadgeCheck" -> Icons.Outlined.VerifiedUser
            "Ticket" -> Icons.Outlined.ConfirmationNumber
            "Tags" -> Icons.Outlined.Loyalty
            "Store" -> Icons.Outlined.Store
            // Devices
            "Headphones" -> Icons.Outlined.Headset
            "Joystick" -> Icons.Outlined.Gamepad
            "Tv" -> Icons.Outlined.Tv
            "MonitorSmartphone" -> Icons.Outlined.Devices
            "Tv2" -> Icons.Outlined.ConnectedTv
            "Usb" -> Icons.Outlined.Usb
            "Magnet" -> Icons.Outlined.Attractions
            // Nature
            "TreeDeciduous" -> Icons.Outlined.Nature
            "CloudLightning" -> Icons.Outlined.FlashOn
            // Gaming
            "Gem" -> Icons.Outlined.Diamond
            // Building
            "Warehouse" -> Icons.Outlined.Warehouse
            "Fence" -> Icons.Outlined.Fence
            "BedSingle" -> Icons.Outlined.SingleBed
            "BedDouble" -> Icons.Outlined.Hotel
            // Tools
            "Hammer" -> Icons.Outlined.Construction
            "Axe" -> Icons.Outlined.Carpenter
            "Settings2" -> Icons.Outlined.SettingsApplications
            // Animals
            "Cat" -> Icons.Outlined.Pets
            "Dog" -> Icons.Outlined.Pets
            "Rabbit" -> Icons.Outlined.CrueltyFree
            "Turtle" -> Icons.Outlined.Pets
            "Fish" -> Icons.Outlined.Phishing
            "Squirrel" -> Icons.Outlined.Pets
            // People
            "PartyPopper" -> Icons.Outlined.Celebration
            "Baby" -> Icons.Outlined.ChildCare
            // Holidays
            "Sparkle" -> Icons.Outlined.AutoAwesome
            "Shovel" -> Icons.Outlined.Yard
            // Measurement
            "Box" -> Icons.Outlined.Inventory
            "CircleDot" -> Icons.Outlined.RadioButtonChecked
            "ArrowUpDown" -> Icons.Outlined.SwapVert
            "MoveVertical" -> Icons.Outlined.SwapVert
            "MoveHorizontal" -> Icons.Outlined.SwapHoriz
            "Weight" -> Icons.Outlined.FitnessCenter
            // Files
            "FileJson" -> Icons.Outlined.DataObject
            "Files" -> Icons.Outlined.FileCopy
            "FileInput" -> Icons.Outlined.Input
            "FileOutput" -> Icons.Outlined.Output
            "FileSearch" -> Icons.Outlined.FindInPage
            "FileWarning" -> Icons.Outlined.ReportProblem
            "FileCheck" -> Icons.Outlined.CheckCircle
            // UI
            "Grid3x3" -> Icons.Outlined.GridView
            "LayoutDashboard" -> Icons.Outlined.Dashboard
            "LayoutTemplate" -> Icons.Outlined.ViewQuilt
            // Media
            "Clapperboard" -> Icons.Outlined.Movie
            "Square" -> Icons.Outlined.CheckBoxOutlineBlank
            "Disc2" -> Icons.Outlined.Album
            "Film" -> Icons.Outlined.Movie
            "Dice1" -> Icons.Outlined.Casino
            "RectangleHorizontal" -> Icons.Outlined.Rectangle
            "RectangleVertical" -> Icons.Outlined.Rectangle
            "Router" -> Icons.Outlined.Router
            "Flag" -> Icons.Outlined.Flag
            "Flashlight" -> Icons.Outlined.FlashlightOn
            // Media (Music)
            "ListMusic" -> Icons.Outlined.PlaylistPlay
            "MonitorUp" -> Icons.Outlined.SystemUpdate
            "PauseCircle" -> Icons.Outlined.PauseCircle
            "SkipBack" -> Icons.Outlined.SkipPrevious
            "SkipForward" -> Icons.Outlined.SkipNext
            "Repeat1" -> Icons.Outlined.RepeatOne
            "Airplay" -> Icons.Outlined.Cast
            "Volume" -> Icons.AutoMirrored.Filled.VolumeUp
            "Volume2" -> Icons.AutoMirrored.Filled.VolumeUp
            "Volume1" -> Icons.AutoMirrored.Filled.VolumeDown
            "VolumeX" -> Icons.AutoMirrored.Filled.VolumeOff
            // Design
            "Highlighter" -> Icons.Outlined.Brush
            "Paintbrush" -> Icons.Outlined.Brush
            "Strikethrough" -> Icons.Outlined.FormatStrikethrough
            "Subscript" -> Icons.Outlined.Subscript
            "Superscript" -> Icons.Outlined.Superscript
            "Frame" -> Icons.Outlined.CropSquare
            "FlipHorizontal" -> Icons.Outlined.Flip
            "FlipVertical" -> Icons.Outlined.Flip
            "Eraser" -> Icons.Outlined.Clear
            // Development
            "Braces" -> Icons.Outlined.DataObject
            "Hash" -> Icons.Outlined.Tag
            "Binary" -> Icons.Outlined.DataObject
            "Chrome" -> Icons.Outlined.Person
            // Heart & Lifestyle
            "VolumeOff" -> Icons.Outlined.VolumeMute
            "HeartOff" -> Icons.Outlined.FavoriteBorder
            "Glasses" -> Icons.Outlined.RemoveRedEye
            "Sparkles" -> Icons.Outlined.AutoAwesome
            // Shapes & Arrows
            "ArrowDownUp" -> Icons.Outlined.CompareArrows
            "Octagon" -> Icons.Outlined.Stop
            "SquareCheck" -> Icons.Outlined.CheckBox
            "SquareArrowOutUpRight" -> Icons.AutoMirrored.Filled.OpenInNew
            "MoveDiagonal" -> Icons.Outlined.OpenWith
            "CircleStop" -> Icons.Outlined.StopCircle
            // Navigation
            "SearchX" -> Icons.Outlined.SearchOff
            "BookmarkPlus" -> Icons.Outlined.BookmarkAdd
            "FolderClosed" -> Icons.Outlined.Folder
            "MailCheck" -> Icons.Outlined.MarkEmailRead
            "Replace" -> Icons.Outlined.SwapHoriz
            "FileQuestion" -> Icons.AutoMirrored.Filled.HelpOutline
            "MessageSquareDashed" -> Icons.Outlined.ChatBubbleOutline
            // File Operations
            "FileSpreadsheet" -> Icons.Outlined.GridOn
            "FileType" -> Icons.Outlined.TextSnippet
            "FileMinus" -> Icons.Outlined.Remove
            "FileArchive" -> Icons.Outlined.FolderZip
            // Security
            "ShieldQuestion" -> Icons.Outlined.GppMaybe
            "Siren" -> Icons.Outlined.NotificationImportant
            "Biohazard" -> Icons.Outlined.Warning
            "Radiation" -> Icons.Outlined.Dangerous
            "KeyRound" -> Icons.Outlined.Key
            "Key" -> Icons.Outlined.VpnKey
            "BadgeMinus" -> Icons.Outlined.RemoveCircle
            "Vault" -> Icons.Outlined.Security
            "Fingerprint" -> Icons.Outlined.Fingerprint
            // Action
            "FlashlightOff" -> Icons.Outlined.FlashlightOff
            // Audio & Video
            "ListVideo" -> Icons.Outlined.VideoLibrary
            // Text Formatting
            "Heading" -> Icons.Outlined.Title
            "ListOrdered" -> Icons.Outlined.FormatListNumbered
            "Equal" -> Icons.Outlined.DragHandle
            "CornerDownRight" -> Icons.Outlined.SubdirectoryArrowRight
            "Quote" -> Icons.Outlined.FormatQuote
            "CalendarClock" -> Icons.Outlined.CalendarMonth
            "Indent" -> Icons.AutoMirrored.Filled.FormatIndentIncrease
            "WrapText" -> Icons.Outlined.WrapText
            // Additional icons
            "Landmark" -> Icons.Outlined.AccountBalance
            "ScanBarcode" -> Icons.Outlined.QrCodeScanner
            "Crown" -> Icons.Outlined.WorkspacePremium
            "SignalLow" -> Icons.Outlined.SignalCellularAlt
            "PhoneOutgoing" -> Icons.Outlined.PhoneForwarded
            "PhoneIncoming" -> Icons.Outlined.PhoneCallback
            "PhoneOff" -> Icons.Outlined.PhoneDisabled
            "PhoneForwarded" -> Icons.Outlined.PhoneForwarded
            "EllipsisVertical" -> Icons.Outlined.MoreVert
            "GripVertical" -> Icons.Outlined.DragIndicator
            "UsersRound" -> Icons.Outlined.Groups
            "Component" -> Icons.Outlined.Extension
            "BellPlus" -> Icons.Outlined.AddAlert
            "MailMinus" -> Icons.Outlined.MailOutline
            "ShoppingCart" -> Icons.Outlined.ShoppingCart
            "RemoveFormatting" -> Icons.Outlined.FormatClear
            "Flower" -> Icons.Outlined.LocalFlorist
            "Dice5" -> Icons.Outlined.Casino
            "StopCircle" -> Icons.Outlined.StopCircle
            "CircleX" -> Icons.Outlined.Cancel
            "IterationCcw" -> Icons.Outlined.Loop
            "Snail" -> Icons.Outlined.Pets
            "MailOpen" -> Icons.Outlined.Drafts
            "MailX" -> Icons.Outlined.MailOutline
            "MailWarning" -> Icons.Outlined.MailOutline
            "Undo2" -> Icons.AutoMirrored.Filled.Undo
            "Redo2" -> Icons.AutoMirrored.Filled.Redo
            "Disc3" -> Icons.Outlined.Album
            "HandMetal" -> Icons.Outlined.PanTool
            "Ungroup" -> Icons.Outlined.CallSplit
            "SquareX" -> Icons.Outlined.Cancel
            "Contact" -> Icons.Outlined.Contacts
            "Wand2" -> Icons.Outlined.AutoFixHigh
            "UserRoundPlus" -> Icons.Outlined.PersonAddAlt
            "FileKey" -> Icons.Outlined.VpnKey
            "BarChart3" -> Icons.Outlined.BarChart
            "TabletSmartphone" -> Icons.Outlined.Devices
            "LogIn" -> Icons.Outlined.Login
            "Ellipsis" -> Icons.Outlined.MoreHoriz
            "CalendarX" -> Icons.Outlined.EventBusy
            "KeySquare" -> Icons.Outlined.VpnKey
            "Server" -> Icons.Outlined.Dns
            "Scan" -> Icons.Outlined.QrCodeScanner
            "Regex" -> Icons.Outlined.Code
            "Link2" -> Icons.Outlined.InsertLink
            "Italic" -> Icons.Outlined.FormatItalic
            "Contrast" -> Icons.Outlined.Contrast
            "Dice6" -> Icons.Outlined.Casino
            "WholeWord" -> Icons.Outlined.TextFields
            "Feather" -> Icons.Outlined.Edit
            "PlayCircle" -> Icons.Outlined.PlayCircle
            "Gauge" -> Icons.Outlined.Speed
            "BadgeDollarSign" -> Icons.Outlined.Paid
            "BadgeInfo" -> Icons.Outlined.Info
            "BadgePlus" -> Icons.Outlined.AddCircle
            "BadgeX" -> Icons.Outlined.Cancel
            "BadgePound" -> Icons.Outlined.CurrencyPound
            "BadgePercent" -> Icons.Outlined.Discount
            "BadgeAlert" -> Icons.Outlined.Warning
            "TextCursorInput" -> Icons.Outlined.TextFields
            "TextCursor" -> Icons.Outlined.TextFields
            "ShieldAlert" -> Icons.Outlined.GppMaybe
            "UserRoundMinus" -> Icons.Outlined.PersonRemove
            "UserRoundX" -> Icons.Outlined.PersonOff
            "UserRoundCheck" -> Icons.Outlined.VerifiedUser
            "UserRound" -> Icons.Outlined.AccountCircle
            "Handshake" -> Icons.Outlined.Handshake
            "Network" -> Icons.Outlined.Hub
            "RefreshCcw" -> Icons.Outlined.Refresh
            "StarHalf" -> Icons.Outlined.StarHalf
            "ShieldPlus" -> Icons.Outlined.HealthAndSafety
            "HeartHandshake" -> Icons.Outlined.VolunteerActivism
            "Workflow" -> Icons.Outlined.AccountTree
            // Further mappings
            "MessageCircleMore" -> Icons.Outlined.Forum
            "UtensilsCrossed" -> Icons.Outlined.Restaurant
            "BadgeYen" -> Icons.Outlined.CurrencyYen
            "Laptop" -> Icons.Outlined.Laptop
            "Loader" -> Icons.Outlined.Refresh
            "GalleryVertical" -> Icons.Outlined.PhotoLibrary
            "LogOut" -> Icons.Outlined.Logout
            "TimerOff" -> Icons.Outlined.TimerOff
            "Megaphone" -> Icons.Outlined.Campaign
            "Paperclip" -> Icons.Outlined.AttachFile
            "MicOff" -> Icons.Outlined.MicOff
            "MoveUp" -> Icons.Outlined.ArrowUpward
            "Music2" -> Icons.Outlined.QueueMusic
            "Music3" -> Icons.Outlined.LibraryMusic
            "Music4" -> Icons.Outlined.MusicNote
            "UserCheck" -> Icons.Outlined.HowToReg
            "UserMinus" -> Icons.Outlined.PersonRemove
            "ThermometerSun" -> Icons.Outlined.DeviceThermostat
            "HardHat" -> Icons.Outlined.Engineering
            "Puzzle" -> Icons.Outlined.Extension
            "PanelBottom" -> Icons.Outlined.VerticalAlignBottom
            "CheckSquare" -> Icons.Outlined.CheckBox
            "Rewind" -> Icons.Outlined.FastRewind
            "Construction" -> Icons.Outlined.Construction
            "School" -> Icons.Outlined.School
            "Shrink" -> Icons.Outlined.CloseFullscreen
            "Signal" -> Icons.Outlined.SignalCellularAlt
            "Table2" -> Icons.Outlined.TableChart
            "Megaphone2" -> Icons.Outlined.Campaign
            "SendHorizontal" -> Icons.AutoMirrored.Filled.Forward
            "Tv2Alt" -> Icons.Outlined.Tv
            "Unplug" -> Icons.Outlined.PowerOff
            "Users2" -> Icons.Outlined.Group
            "PackageCheck" -> Icons.Outlined.Inventory
            "CornerRightDown" -> Icons.Outlined.TurnRight
            "SlidersHorizontal" -> Icons.Outlined.Tune
            "BarChart" -> Icons.Outlined.BarChart
            "Gamepad2" -> Icons.Outlined.SportsEsports
            "BarChart2" -> Icons.Outlined.BarChart
            "BarChart4" -> Icons.Outlined.Equalizer
            "ZoomIn" -> Icons.Outlined.ZoomIn
            "Lightbulb" -> Icons.Outlined.Lightbulb
            "LampDesk" -> Icons.Outlined.Lightbulb
            "CalendarCheck" -> Icons.Outlined.EventAvailable
            "CalendarHeart" -> Icons.Outlined.CalendarToday
            "BoxSelect" -> Icons.Outlined.SelectAll
            "CalendarMinus" -> Icons.Outlined.EventBusy
            "CalendarRange" -> Icons.Outlined.DateRange
            "LandmarkDome" -> Icons.Outlined.AccountBalance
            "ShieldHalf" -> Icons.Outlined.Shield
            "LampFloor" -> Icons.Outlined.Lightbulb
            "ShieldBan" -> Icons.Outlined.RemoveModerator
            "ShieldOff" -> Icons.Outlined.RemoveModerator
            "Monitor" -> Icons.Outlined.Monitor
            "Armchair" -> Icons.Outlined.Chair
            "CornerDownLeft" -> Icons.Outlined.SubdirectoryArrowLeft
            "SmartphoneNfc" -> Icons.Outlined.Nfc
            "Hourglass" -> Icons.Outlined.HourglassEmpty
            "BatteryWarning" -> Icons.Outlined.BatteryAlert
            "MoveRight" -> Icons.AutoMirrored.Filled.ArrowForward
            "ExternalLink" -> Icons.AutoMirrored.Filled.OpenInNew
            "XOctagon" -> Icons.Outlined.Error
            "GalleryHorizontal" -> Icons.Outlined.PhotoLibrary
            "IterationCw" -> Icons.Outlined.Loop
            "SmartphoneCharging" -> Icons.Outlined.ChargingStation
            "CornerLeftDown" -> Icons.Outlined.TurnLeft
            "FolderSearch" -> Icons.Outlined.FolderSpecial
            "GaugeCircle" -> Icons.Outlined.Speed
            "Heading1" -> Icons.Outlined.Title
            "Heading2" -> Icons.Outlined.Title
            "Heading3" -> Icons.Outlined.Title
            "Heading4" -> Icons.Outlined.Title
            "Heading5" -> Icons.Outlined.Title
            "Heading6" -> Icons.Outlined.Title
            "MonitorDown" -> Icons.Outlined.SystemUpdate
            "MonitorPlay" -> Icons.Outlined.OndemandVideo
            "IceCreamCone" -> Icons.Outlined.Cookie
            "CircleArrowRight" -> Icons.Outlined.ArrowCircleRight
            "FolderArchive" -> Icons.Outlined.Archive
            "PanelRight" -> Icons.Outlined.ViewSidebar
            "CircleArrowDown" -> Icons.Outlined.ArrowCircleDown
            "CircleArrowLeft" -> Icons.Outlined.ArrowCircleLeft
            "Diamond" -> Icons.Outlined.Diamond
            "SignalMedium" -> Icons.Outlined.SignalCellularAlt
            "ScanFace" -> Icons.Outlined.FaceRetouchingNatural
            "ImageOff" -> Icons.Outlined.HideImage
            "ArrowDownCircle" -> Icons.Outlined.ArrowCircleDown
            "MessageSquare" -> Icons.Outlined.ChatBubble
            "Scale3d" -> Icons.Outlined.FitnessCenter
            "Navigation2" -> Icons.Outlined.NearMe
            "School2" -> Icons.Outlined.AccountBalance
            "FileDown" -> Icons.Outlined.FileDownload
            "FileEdit" -> Icons.Outlined.EditNote
            "FileLock" -> Icons.Outlined.Lock
            "FilePlus" -> Icons.AutoMirrored.Filled.NoteAdd
            "PieChart" -> Icons.Outlined.PieChart
            "TimerReset" -> Icons.Outlined.Timer
            "PlaneLanding" -> Icons.Outlined.FlightLand
            "Stopwatch" -> Icons.Outlined.Timer
            "BatteryFull" -> Icons.Outlined.BatteryFull
            "ArrowUpFromLine" -> Icons.Outlined.Upload
            "BatteryMedium" -> Icons.Outlined.Battery3Bar
            "ReceiptText" -> Icons.Outlined.Receipt
            "Scissors" -> Icons.Outlined.ContentCut
            "BrainCircuit" -> Icons.Outlined.SmartToy
            "Footprints" -> Icons.Outlined.DirectionsWalk
            "Shuffle" -> Icons.Outlined.Shuffle
            "Confetti" -> Icons.Outlined.Celebration
            "Contact2" -> Icons.Outlined.ContactPage
            "MonitorSpeaker" -> Icons.Outlined.SpeakerGroup
            "Sliders" -> Icons.Outlined.Tune
            "BatteryLow" -> Icons.Outlined.BatteryAlert
            "ReplyAll" -> Icons.AutoMirrored.Filled.ReplyAll
            "SortAsc" -> Icons.Outlined.Sort
            "MessagesSquare" -> Icons.Outlined.Forum
            "ArrowDownSquare" -> Icons.Outlined.ArrowDownward
            "Asterisk" -> Icons.Outlined.Grade
            "PiggyBank" -> Icons.Outlined.Savings
            "GripHorizontal" -> Icons.Outlined.DragHandle
            "Hospital" -> Icons.Outlined.LocalHospital
            "StarOff" -> Icons.Outlined.StarOutline
            "PersonStanding" -> Icons.Outlined.Person
            "SquarePlus" -> Icons.Outlined.AddBox
            "SquareUser" -> Icons.Outlined.AccountBox
            "UserPlus" -> Icons.Outlined.PersonAdd
            "Sunrise" -> Icons.Outlined.WbSunny
            "SatelliteDish" -> Icons.Outlined.SatelliteAlt
            "PaintBucket" -> Icons.Outlined.FormatColorFill
            "ArrowBigDown" -> Icons.Outlined.ArrowDropDown
            "ArrowBigLeft" -> Icons.AutoMirrored.Outlined.ArrowLeft
            "Mountain" -> Icons.Outlined.Terrain
            "MoveDown" -> Icons.Outlined.ArrowDownward
            "MoveLeft" -> Icons.AutoMirrored.Filled.ArrowBack
            "Map" -> Icons.Outlined.Map
            "Meh" -> Icons.Outlined.SentimentNeutral
            "Nfc" -> Icons.Outlined.Nfc
            "Pen" -> Icons.Outlined.Create
            "Beer" -> Icons.Outlined.SportsBar
            "Cast" -> Icons.Outlined.CastConnected
            "Disc" -> Icons.Outlined.Circle
            "Euro" -> Icons.Outlined.Euro
            "Fuel" -> Icons.Outlined.LocalGasStation
            "Goal" -> Icons.Outlined.TrackChanges
            "Grid" -> Icons.Outlined.GridView
            "Hand" -> Icons.Outlined.PanTool
            "Lamp" -> Icons.Outlined.Light
            "Logs" -> Icons.Outlined.ViewList
            "Moon" -> Icons.Outlined.NightsStay
            "Move" -> Icons.Outlined.OpenWith
            "Ship" -> Icons.Outlined.DirectionsBoat
            "Sofa" -> Icons.Outlined.Weekend
            "Soup" -> Icons.Outlined.RamenDining
            "Wand" -> Icons.Outlined.AutoFixHigh
            "Wind" -> Icons.Outlined.Air
            "RotateCw" -> Icons.AutoMirrored.Filled.RotateRight
            "MailPlus" -> Icons.Outlined.MailOutline
            "Alarm" -> Icons.Outlined.Alarm
            "Award" -> Icons.Outlined.EmojiEvents
            "Brain" -> Icons.Outlined.Psychology
            "Code2" -> Icons.Outlined.IntegrationInstructions
            "Dice2" -> Icons.Outlined.Casino
            "Dice3" -> Icons.Outlined.Casino
            "FileX" -> Icons.Outlined.FilePresent
            "Hotel" -> Icons.Outlined.Hotel
            "Medal" -> Icons.Outlined.MilitaryTech
            "Orbit" -> Icons.Outlined.Sync
            "Pause" -> Icons.Outlined.Pause
            "Ratio" -> Icons.Outlined.AspectRatio
            "Reply" -> Icons.AutoMirrored.Filled.Reply
            "Rows2" -> Icons.Outlined.TableRows
            "Sigma" -> Icons.Outlined.Functions
            "Slice" -> Icons.Outlined.ContentCut
            "Timer" -> Icons.Outlined.Timer
            "Train" -> Icons.Outlined.Train
            "UserX" -> Icons.Outlined.PersonOff
            "BarChartHorizontal" -> Icons.Outlined.Equalizer
            "LockKeyholeOpen" -> Icons.Outlined.LockOpen
            "LineChart" -> Icons.AutoMirrored.Filled.ShowChart
            "CloudUpload" -> Icons.Outlined.CloudUpload
            "ArrowBigUp" -> Icons.Outlined.ArrowDropUp
            "ParkingCircle" -> Icons.Outlined.LocalParking
            "ThumbsDown" -> Icons.Outlined.ThumbDown
            "LockKeyhole" -> Icons.Outlined.Lock
            "Disc2Alt" -> Icons.Outlined.Album
            "CircleUserRound" -> Icons.Outlined.AccountCircle
            "UmbrellaOff" -> Icons.Outlined.Cloud
            "Pentagon" -> Icons.Outlined.Pentagon
            "Satellite" -> Icons.Outlined.Satellite
            "PhoneMissed" -> Icons.Outlined.PhoneMissed
            "CircleArrowUp" -> Icons.Outlined.ArrowCircleUp
            "SpellCheck" -> Icons.Outlined.Spellcheck
            "CornerUpRight" -> Icons.Outlined.SubdirectoryArrowRight
            "CirclePercent" -> Icons.Outlined.Percent
            "ShoppingBag" -> Icons.Outlined.ShoppingBag
            "PanelLeft" -> Icons.Outlined.ViewSidebar
            "Outdent" -> Icons.AutoMirrored.Filled.FormatIndentDecrease
            "Facebook" -> Icons.Outlined.Facebook
            "Factory" -> Icons.Outlined.Factory
            "CornerLeftUp" -> Icons.Outlined.TurnLeft
            "Accessibility" -> Icons.AutoMirrored.Filled.Accessible
            "CloudDownload" -> Icons.Outlined.CloudDownload
            "GitPullRequest" -> Icons.Outlined.CallMerge
            "FileAudio" -> Icons.Outlined.AudioFile
            "FileClock" -> Icons.Outlined.Schedule
            "FileHeart" -> Icons.Outlined.FavoriteBorder
            "FileImage" -> Icons.Outlined.Image
            "MailSearch" -> Icons.Outlined.MailOutline
            "FileType2" -> Icons.Outlined.TextSnippet
            "FileVideo" -> Icons.Outlined.VideoFile
            "Utensils" -> Icons.Outlined.Restaurant
            "GitBranch" -> Icons.Outlined.AccountTree
            "GitCommit" -> Icons.Outlined.Commit
            "ChevronsDown" -> Icons.Filled.KeyboardDoubleArrowDown
            "ChevronsLeft" -> Icons.Filled.KeyboardDoubleArrowLeft
            "FastForward" -> Icons.Outlined.FastForward
            "Paintbrush2" -> Icons.Outlined.FormatPaint
            "Package2" -> Icons.Outlined.Inventory2
            "CornerUpLeft" -> Icons.Outlined.SubdirectoryArrowLeft
            "Palette" -> Icons.Outlined.Palette
            "CircleHelp" -> Icons.AutoMirrored.Filled.HelpOutline
            "CirclePlay" -> Icons.Outlined.PlayCircle
            "CirclePlus" -> Icons.Outlined.AddCircle
            "CircleUser" -> Icons.Outlined.AccountCircle
            "CheckCircle2" -> Icons.Outlined.CheckCircle
            "ScanSearch" -> Icons.Outlined.ImageSearch
            "SignalHigh" -> Icons.Outlined.SignalCellular4Bar
            "SignalZero" -> Icons.Outlined.SignalCellular0Bar
            "Milestone" -> Icons.Outlined.Flag
            "PhoneCall" -> Icons.Outlined.Call
            "FolderX" -> Icons.Outlined.FolderOff
            "Folders" -> Icons.Outlined.SnippetFolder
            "PenTool" -> Icons.Outlined.Edit
            "Voicemail" -> Icons.Outlined.Voicemail
            "Forward" -> Icons.AutoMirrored.Filled.Forward
            "ToggleRight" -> Icons.Outlined.ToggleOn
            "ClipboardCopy" -> Icons.Outlined.ContentPaste
            "MessageSquareMore" -> Icons.Outlined.QuestionAnswer
            "MessageSquarePlus" -> Icons.Outlined.AddComment
            "Pipette" -> Icons.Outlined.Colorize
            "SearchCheck" -> Icons.Outlined.FactCheck
            "Projector" -> Icons.Outlined.Slideshow
            "PanelTop" -> Icons.Outlined.VerticalAlignTop
            "ImageDown" -> Icons.Outlined.ImageSearch
            "ImagePlus" -> Icons.Outlined.AddPhotoAlternate
            "ToggleLeft" -> Icons.Outlined.ToggleOff
            "BatteryCharging" -> Icons.Outlined.BatteryChargingFull
            "CloudFog" -> Icons.Outlined.Cloud
            "CloudSun" -> Icons.Outlined.WbCloudy
            "FolderEdit" -> Icons.Outlined.FolderShared
            "FolderPlus" -> Icons.Outlined.CreateNewFolder
            "FolderTree" -> Icons.Outlined.AccountTree
            "PlugZap" -> Icons.Outlined.ElectricalServices
            "VideoOff" -> Icons.Outlined.VideocamOff
            "Podcast" -> Icons.Outlined.Podcasts
            "Popcorn" -> Icons.Outlined.Fastfood
            "GitGraph" -> Icons.Outlined.AccountTree
            "GitMerge" -> Icons.Outlined.Merge
            "SearchCode" -> Icons.Outlined.ManageSearch
            "Bandage" -> Icons.Outlined.Healing
            "Barcode" -> Icons.Outlined.QrCode
            "Battery" -> Icons.Outlined.BatteryFull
            "ShieldMinus" -> Icons.Outlined.Shield
            "ArrowBigRight" -> Icons.AutoMirrored.Outlined.ArrowRight
            "ChevronsUp" -> Icons.Filled.KeyboardDoubleArrowUp
            "ListTodo" -> Icons.Outlined.Checklist
            "BellDot" -> Icons.Outlined.NotificationImportant
            "TreeCity" -> Icons.Outlined.Nature
            "TreePine" -> Icons.Outlined.Park
            "ArrowDownFromLine" -> Icons.Outlined.Download
            "ArrowUpSquare" -> Icons.Outlined.ArrowUpward
            "UserCog" -> Icons.Outlined.ManageAccounts
            "ZoomOut" -> Icons.Outlined.ZoomOut
            "Bitcoin" -> Icons.Outlined.CurrencyBitcoin
            "CloudHail" -> Icons.Outlined.Grain
            "CloudMoon" -> Icons.Outlined.NightsStay
            "CloudRain" -> Icons.Outlined.CloudQueue
            "CloudSnow" -> Icons.Outlined.AcUnit
            "CircleMinus" -> Icons.Outlined.RemoveCircle
            "CirclePause" -> Icons.Outlined.PauseCircle
            "ScreenShare" -> Icons.Outlined.ScreenShare
            "ThumbsUp" -> Icons.Outlined.ThumbUp
            "Notebook" -> Icons.Outlined.MenuBook
            "SortDesc" -> Icons.Outlined.Sort
            "FolderCheck" -> Icons.Outlined.FolderSpecial
            "FolderClock" -> Icons.Outlined.History
            "FolderHeart" -> Icons.Outlined.FavoriteBorder
            "FolderMinus" -> Icons.Outlined.FolderDelete
            "Library" -> Icons.Outlined.LocalLibrary
            "ClipboardCheck" -> Icons.Outlined.AssignmentTurnedIn
            "ListChecks" -> Icons.Outlined.PlaylistAddCheck
            "ChevronsLeftRight" -> Icons.Outlined.UnfoldMore
            "CornerRightUp" -> Icons.Outlined.TurnRight
            "AtSign" -> Icons.Outlined.AlternateEmail
            "Loader2" -> Icons.Outlined.Sync
            "TicketCheck" -> Icons.Outlined.ConfirmationNumber
            "Castle" -> Icons.Outlined.Castle
            "NotebookPen" -> Icons.Outlined.EditNote
            "Church" -> Icons.Outlined.Church
            "Clock1" -> Icons.Outlined.AccessTime
            "Clock2" -> Icons.Outlined.AccessTime
            "Clock3" -> Icons.Outlined.AccessTime
            "Clock4" -> Icons.Outlined.AccessTime
            "SquareMinus" -> Icons.Outlined.IndeterminateCheckBox
            "ChevronsRight" -> Icons.Filled.KeyboardDoubleArrowRight
            "Divide" -> Icons.Outlined.Remove
            "ScrollText" -> Icons.Outlined.Article
            "Expand" -> Icons.Outlined.OpenInFull
            "Fullscreen" -> Icons.Outlined.Fullscreen
            "FileUp" -> Icons.Outlined.FileUpload
            "FileX2" -> Icons.Outlined.FilePresent
            "Filter" -> Icons.Outlined.FilterList
            "Vibrate" -> Icons.Outlined.Vibration
            "GitHub" -> Icons.Outlined.Code
            // Lowercase brand names, already answered by the brand lookup above
            "github" -> Icons.Outlined.Code
            "google" -> Icons.Outlined.Person
            "twitter" -> Icons.Outlined.Tag
            "apple" -> Icons.Outlined.PhoneIphone
            "facebook" -> Icons.Outlined.Facebook
            else -> null
        }
    }
}
