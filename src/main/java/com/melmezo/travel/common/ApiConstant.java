/*
 * Collects the client's server endpoints and a few fixed values as compile-time string constants.
 * An interface's fields are implicitly public, static and final, so the explicit modifiers on most
 * lines change nothing. Entries containing %s are templates whose placeholders are filled in
 * order, for example with String.format, so the arguments must follow the order of the query
 * parameters. The rest are plain endpoint URLs. Early entries write the host out in full, while
 * the block from TRAVEL517_DOMAIN onward builds each URL by concatenating that constant.
 */
package com.melmezo.travel.common;

/**
 * Any class that implements this interface can refer to these constants by their bare names, and
 * other code uses ApiConstant.NAME.
 */
public interface ApiConstant {
    //全图or中图
    String FULL_TYPE="f";
    /**
     * Both type codes are one-letter strings, so values read from parsed input must be compared
     * with equals rather than ==.
     */
    String  CUT_TYPE="c";

    //微信APPID
     String WX_APP_ID="YOUR_WX_APP_ID";
    //url constant
    String TRAVEL517_API_="http://www.travel-api.example/Mobile/track";

    //------func----------
    public static final String TRAVEL517_API_CONNECT="http://www.travel-api.example/Mobile/connect";
    /**
     * Like the entries around it, this endpoint has no placeholders, so any parameters must go in
     * the request itself rather than in the URL.
     */
    public static final String TRAVEL517_API_SETBIND="http://www.travel-api.example/Mobile/setBind";


    //更新token,消除徽章
    String TRAVEL517_API_SETTOKEN="http://www.travel-api.example/Mobile/setToken";
    /**
     * SETTOKEN and SETBADGE are the two endpoints described by the comment above them, in that
     * order.
     */
    String TRAVEL517_API_SETBADGE="http://www.travel-api.example/Mobile/setBadge";

    //注册
    public static final String TRAVEL517_API_REG="http://www.travel-api.example/Mobile/reg";

    //登陆
    public static final String TRAVEL517_API_LOGIN="http://www.travel-api.example/Mobile/login?email=%s&password=%s";

    //注销登录
    public static final String TRAVEL517_API_LOGOUT="http://www.travel-api.example/Mobile/logout";

    //------My----------
    public static final String TRAVEL517_API_MY="http://www.travel-api.example/Mobile/my";


    //------add---------
    public static final String TRAVEL517_API_ADD="http://www.travel-api.example/Mobile/add";
    /**
     * This is the removal counterpart of TRAVEL517_API_ADD on the same host and path prefix.
     */
    public static final String TRAVEL517_API_DEL="http://www.travel-api.example/Mobile/del";

    public static final String TRAVEL517_API_USERINFO="http://www.travel-api.example/Mobile/userinfo";

    //个人基本信息设置
    public static final String TRAVEL517_API_SETUSERINFO="http://www.travel-api.example/Mobile/setuserinfo";
    /**
     * This endpoint sits under the personal-settings comment beside SETUSERINFO, but it is a
     * separate path.
     */
    public static final String TRAVEL517_API_EDIT="http://www.travel-api.example/Mobile/edit";
    //设置个人心情

    public static final String TRAVEL517_API_SETFACE="http://www.travel-api.example/Mobile/setface";

    //set my favorite picture
    public static final String TRAVEL517_API_SETBG="http://www.travel-api.example/Mobile/setbg";
    //get default picture
    public static final String TRAVEL517_API_DEFAULTBG="http://www.travel-api.example/Mobile/defaultbg";
    //检测邮件
    public static final String TRAVEL517_API_CHECKMAIL="http://www.travel-api.example/Mobile/checkemail?email=%s";

    //TRAVEL517_API_ADDTRACK
    public static final String TRAVEL517_API_ADDTRACK = "http://www.travel-api.example/Mobile/addtrack";
    //TRAVEL517_API_EDITTRACK
    public static final String TRAVEL517_API_EDITTRACK = "http://www.travel-api.example/Mobile/edittrack";
    //TRAVEL517_API_DELTRACK
    public static final String TRAVEL517_API_DELTRACK = "http://www.travel-api.example/Mobile/deltrack";
    //TRAVEL517_API_ADDTRACKPHOTO
    public static final String TRAVEL517_API_ADDTRACKPHOTO = "http://www.travel-api.example/Mobile/addtrackphoto";
    //TRAVEL517_API_DELTRACKPHOTO
    public static final String TRAVEL517_API_DELTRACKPHOTO = "http://www.travel-api.example/Mobile/deltrackphoto";
    //TRAVEL517_API_ADDRECORDS
    public static final String TRAVEL517_API_ADDRECORDS = "http://www.travel-api.example/Mobile/addRecord";
    //TRAVEL517_API_DELRECORDS
    public static final String TRAVEL517_API_DELRECORDS = "http://www.travel-api.example/Mobile/delRecord";
    //TRAVEL517_API_EDITRECORD
    public static final String TRAVEL517_API_EDITRECORD = "http://www.travel-api.example/Mobile/editRecord";
    /**
     * PUBLISH and LOCATE take no placeholders, like the plain endpoints above them.
     */
    public static final String TRAVEL517_API_PUBLISH="http://www.travel-api.example/Mobile/publish";
    public static final String TRAVEL517_API_LOCATE="http://www.travel-api.example/Mobile/locate";
    //#!推荐好友
    public static final String TRAVEL517_API_SITEFRIEND="http://www.travel-api.example/Mobile/sitefriend";

    //#! 触发通知
    public static final String TRAVEL517_API_NOTIFY="http://www.travel-api.example/Mobile/notify";

    //#! 咨询或反该问题
    public static final String TRAVEL517_API_ADDMSG="http://www.travel-api.example/Mobile/addMsg";
    /**
     * MSG and CHECKMSG share the /Mobile/ prefix with ADDMSG above them, differing only in the
     * last path segment.
     */
    public static final String TRAVEL517_API_MSG="http://www.travel-api.example/Mobile/msg";

    public static final String TRAVEL517_API_CHECKMSG="http://www.travel-api.example/Mobile/checkMsg";
    //-------------关注/取消关注---------------
    //-----当前：登陆用户的关注列表-------------
    //TRAVEL517_API_FOLLOWS
    public static final String TRAVEL517_API_FOLLOWS="http://www.travel-api.example/Mobile/follows";


    // 对该用户的关注/取消关注
    //TRAVEL517_API_FOLLOW
    public static final String TRAVEL517_API_FOLLOW="http://www.travel-api.example/Mobile/follow";
    //TRAVEL517_API_UNFOLLOW
    public static final String TRAVEL517_API_UNFOLLOW="http://www.travel-api.example/Mobile/unfollow";


    // 对用户的粉丝列表
    //TRAVEL517_API_FANS
    public static final String TRAVEL517_API_FANS="http://www.travel-api.example/Mobile/fans";


    //TRAVEL517_API_LATLNG
    public static final String TRAVEL517_API_LATLNG="http://www.travel-api.example/Mobile/latlng";

    //#! 搜索关键词
    //TRAVEL517_API_SUGGEST
    public static final String TRAVEL517_API_SUGGEST="http://www.travel-api.example/Mobile/suggest?kw=%s";
    //TRAVEL517_API_SEARCH
    public static final String TRAVEL517_API_SEARCH="http://www.travel-api.example/Mobile/search?kw=%s";





    //邻居
    //TRAVEL517_API_NEIGHBORS
    public static final String TRAVEL517_API_NEIGHBORS="http://www.travel-api.example/Mobile/neighbors";
    //检测版本更新
    //TRAVEL517_API_CHECKUPDATE
    public static final String TRAVEL517_API_CHECKUPDATE="http://www.travel-api.example/Mobile/checkupdate?android=1";

    //反馈信息
    public static final String TRAVEL517_API_FEEDBACK="http://www.travel-api.example/Mobile/feedback";

    /**
     * From here down to TRAVEL517_DOMAIN, entries still repeat the host literally, so a host
     * change must be made in each of them as well.
     */
    public static final String TRAVEL517_API_CELLFRIEND="http://www.travel-api.example/Mobile/cellfriend";

    public static final String TRAVEL517_API_COMMENTS="http://www.travel-api.example/Mobile/comments";
    public static final String TRAVEL517_API_COMMENT="http://www.travel-api.example/Mobile/comment";
    public static final String TRAVEL517_API_DELCOMMENT="http://www.travel-api.example/Mobile/delcomment";

    /**
     * The constants below are constant expressions built from this value, so changing it here
     * moves all of them, but none of the literal URLs above.
     */
    public static final String TRAVEL517_DOMAIN = "http://www.travel-api.example";
    /**
     * This template has a single placeholder, which receives the travel id.
     */
    public static final String TRAVEL517_API_TRAVEL_DETAIL = TRAVEL517_DOMAIN + "/Mobile/travel?travelId=%s";
    /**
     * Placeholders are count then page, e.g. String.format(TRAVEL517_API_TRAVELS_RECOMMEND, 20, 1)
     * yields a URL ending in /Mobile/travels?count=20&page=1.
     */
    public static final String TRAVEL517_API_TRAVELS_RECOMMEND =TRAVEL517_DOMAIN + "/Mobile/travels?count=%s&page=%s";
    /**
     * This template takes three arguments in order (uid, count, page), and passing only two makes
     * String.format throw MissingFormatArgumentException.
     */
    public static final String TRAVEL517_API_TRAVELS_OTHER = TRAVEL517_DOMAIN + "/Mobile/travels?uid=%s&count=%s&page=%s";
    /**
     * Arguments are pid, count and page, in that order.
     */
    public static final String TRAVEL517_API_PLACEPHOTOS = TRAVEL517_DOMAIN + "/Mobile/placephotos?pid=%s&count=%s&page=%s";
    /**
     * The domestic and abroad variants share the /Mobile/placetravels path and differ only in that
     * this one adds a leading pid parameter.
     */
    public static final String TRAVEL517_API_PLACETRAVELS_DOMESTIC = TRAVEL517_DOMAIN + "/Mobile/placetravels?pid=%s&count=%s&page=%s";
    /**
     * This variant needs only count and page, because it has no pid parameter.
     */
    public static final String TRAVEL517_API_PLACETRAVELS_ABROAD = TRAVEL517_DOMAIN + "/Mobile/placetravels?count=%s&page=%s";
    /**
     * The query is fixed and there is no placeholder, so the string can be used as is.
     */
    public static final String TRAVEL517_API_RECOMMENDAPP = TRAVEL517_DOMAIN + "/Mobile/recommendapp?android=1";
    /**
     * This template has one placeholder, for the type parameter.
     */
    public static final String TRAVEL517_API_PLACES = TRAVEL517_DOMAIN + "/Mobile/places?type=%s";
    /**
     * Arguments are uid, count and page, matching the order used by TRAVELS_OTHER.
     */
    public static final String TRAVEL517_API_WALLPHOTOS = TRAVEL517_DOMAIN + "/Mobile/wallphotos?uid=%s&count=%s&page=%s";
    /**
     * The photo endpoints from here on carry no query template.
     */
    public static final String TRAVEL517_API_PHOTO = TRAVEL517_DOMAIN + "/Mobile/photo";
    public static final String TRAVEL517_API_PHOTOCOMMENT = TRAVEL517_DOMAIN + "/Mobile/photocomment";
    public static final String TRAVEL517_API_DELPHOTOCOMMENT = TRAVEL517_DOMAIN + "/Mobile/delphotocomment";
    public static final String TRAVEL517_API_PHOTOZAN = TRAVEL517_DOMAIN + "/Mobile/photozan";
    public static final String TRAVEL517_API_ZANS = TRAVEL517_DOMAIN + "/Mobile/zans";
    public static final String TRAVEL517_API_ZAN = TRAVEL517_DOMAIN + "/Mobile/zan";
    /**
     * RECORDS, UPDATETRACK and UPDATESOUND are plain endpoints with no placeholders.
     */
    public static final String TRAVEL517_API_RECORDS = TRAVEL517_DOMAIN + "/Mobile/records";
    public static final String TRAVEL517_API_UPDATETRACK = TRAVEL517_DOMAIN + "/Mobile/updateTrack";
    public static final String TRAVEL517_API_UPDATESOUND = TRAVEL517_DOMAIN + "/Mobile/updateSound";
    /**
     * This resolves to the same string as TRAVEL517_API_, which spells the URL out literally.
     */
    public static final String TRAVEL517_API_TRACK = TRAVEL517_DOMAIN + "/Mobile/track";


    /**
     * Thumbnail URLs use a separate file host and take four arguments in order: w, h, t and url.
     * String.format does no URL encoding, so a source URL that contains ? or & must be encoded
     * before it is passed in.
     */
    public static final String TRAVEL517_IMAGE="http://file.travel-api.example/Public/Thumb/?w=%s&h=%s&t=%s&url=%s";

}
