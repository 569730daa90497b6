/*
 * Converts between the app's plain model objects (City2, Language2, Tour and their parts) and
 * ActiveAndroid table entities, and reads and writes those entities. Most entity kinds have a fill
 * method that copies model fields onto an entity and a to-model method that builds a model from an
 * entity; the public save methods look an entity up by id, create it when absent, fill it and save
 * it, often inside ActiveAndroid transactions, while the get methods map stored rows back. Routes
 * are the central case: populateRoute writes a route's own fields and, when asked, deletes and
 * rewrites its locations and sections, adds its music entries and links language, farewell audio,
 * lost warning, author and city, and toRouteModel reverses that mapping. Further static helpers
 * record purchases, track playback progress and music type per route, and patch the location
 * table's columns. The class keeps no state of its own; everything lives in the database.
 */
package app.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.model.ContentItem;
import me.solledor.android.model.FarewellAudio2;
import me.solledor.android.model.IndoorTourLabelModel;
import me.solledor.android.model.Language2;
import me.solledor.android.model.LightLocation;
import me.solledor.android.model.LostWarning2;
import me.solledor.android.model.MapSettings;
import me.solledor.android.model.PriceTier;
import me.solledor.android.model.Section2;
import me.solledor.android.model.Texture3D;
import me.solledor.android.model.TourImage;
import me.solledor.android.model.TourLocation;
import me.solledor.android.model.City2;
import me.solledor.android.model.Tour;
import me.solledor.android.model.UserProfile2;
import me.solledor.android.model.entity.Author;
import me.solledor.android.model.entity.City;
import me.solledor.android.model.entity.FarewellAudio;
import me.solledor.android.model.entity.IndoorLabel;
import me.solledor.android.model.entity.Language;
import me.solledor.android.model.entity.Location;
import me.solledor.android.model.entity.LocationImage;
import me.solledor.android.model.entity.LostWarning;
import me.solledor.android.model.entity.Music;
import me.solledor.android.model.entity.Purchase;
import me.solledor.android.model.entity.PurchaseHistory;
import me.solledor.android.model.entity.Route;
import me.solledor.android.model.entity.Section;
import me.solledor.android.model.entity.Texture3d;
import me.solledor.android.model.entity.Texture3dText;

import timber.log.Timber;

/**
 * Has only static methods and no fields, so callers use it without an instance; reads and writes
 * go through the ActiveAndroid entity classes and the database that ActiveAndroid opens.
 */
public class TourRepository {

    /**
     * Copies the eight stored city fields onto a new model; the entity must be non-null, as
     * nothing here checks it.
     */
    private static final City2 toCityModel(City city) {

        City2 model = new City2();

        model.setCityId(city.cityId);
        model.setReleasedAt(city.releasedAt);
        model.setName(city.name);
        model.setImageUrl(city.imageUrl);
        model.setDescription(city.description);
        model.setLatitude(city.latitude);
        model.setLongitude(city.longitude);
        model.setNameInLanguage(city.nameInLanguage);

        return model;
    }

    /**
     * Overwrites all eight fields, including cityId, so a freshly created entity takes its id from
     * the model; the same instance is returned so callers can chain it.
     */
    private static final City fillCity(City city, final City2 model) {

        city.cityId = model.getCityId();
        city.releasedAt = model.getReleasedAt();
        city.name = model.getName();
        city.imageUrl = model.getImageUrl();
        city.description = model.getDescription();
        city.latitude = model.getLatitude();
        city.longitude = model.getLongitude();
        city.nameInLanguage = model.getNameInLanguage();

        return city;
    }

    /**
     * Maps each stored City in the order City.getAll returns them; an empty table yields an empty
     * list, not null.
     */
    public static final List<City2> getAllCities() {

        List<City2> result = new ArrayList<>();
        List<City> data = City.getAll();

        for (City  item : data) {
            result.add(toCityModel(item));
        }

        return result;
    }

    public static final void saveCities(List<City2> cities) {

        // One transaction covers the whole batch, so the cities commit together; an exception from
        // any saveCity skips setTransactionSuccessful, endTransaction rolls every write back, and
        // the exception reaches the caller.
        ActiveAndroid.beginTransaction();

        try {

            for (City2 city : cities) {

                saveCity(city);
            }

            ActiveAndroid.setTransactionSuccessful();

        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static final void saveCity(final City2 city) {

        // Models without an id or a name are skipped silently, so one bad entry does not stop the
        // rest of a batch.
        if (city == null || city.getCityId() == null || city.getName() == null) {
            return;
        }

        // Upsert by id: an existing row is updated in place, otherwise a new entity is created and
        // takes its id from the model in fillCity.
        City entity = City.getById(city.getCityId());

        if (entity == null) {
            entity = new City();
        }

        fillCity(entity, city);
        entity.save();
    }

    private static final Language2 toLanguageModel(Language language) {

        Language2 model = new Language2();

        // The entity's languageId column becomes the model's plain id; fillLanguage maps it back
        // the other way.
        model.setId(language.languageId);
        model.setName(language.name);
        model.setCode(language.code);
        model.setToursNumber(language.toursNumber);

        return model;
    }

    private static final Language fillLanguage(Language lang, final Language2 model) {

        lang.languageId = model.getId();
        lang.name = model.getName();
        lang.code = model.getCode();
        lang.toursNumber = model.getToursNumber();

        return lang;
    }

    public static final List<Language2> getAllLanguages() {

        List<Language2> result = new ArrayList<>();
        List<Language> data = Language.getAll();

        for (Language item : data) {
            result.add(toLanguageModel(item));
        }

        return result;
    }

    /**
     * Unlike saveCities, this batch catches any exception, prints it and returns normally; the
     * transaction was never marked successful, so endTransaction rolls back every language in the
     * batch and the caller is not told.
     */
    public static final void saveLanguages(List<Language2> languages) {

        ActiveAndroid.beginTransaction();

        try {

            for (Language2 lang : languages) {

                saveLanguage(lang);
            }

            ActiveAndroid.setTransactionSuccessful();

        } catch (Exception ex) {

            ex.printStackTrace();

        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static final void saveLanguage(final Language2 lang) {

        // A language is stored only when id, name and code are all present; anything else is
        // skipped without notice.
        if (lang == null || lang.getId() == null || lang.getName() == null || lang.getCode() == null) {
            return;
        }

        Language entity = Language.getById(lang.getId());

        if (entity == null) {
            entity = new Language();
        }

        fillLanguage(entity, lang);
        entity.save();
    }

    /**
     * Copies the profile fields onto the author; with saveRoutes set it also links each of the
     * profile's routes to this author. A route not yet stored is created as not full and filled
     * without children, while a route already stored keeps all its fields and only has its author
     * link replaced. The route loop runs in its own transaction.
     */
    private static final Author fillAuthor(Author author, final UserProfile2 model, boolean saveRoutes) {

        author.userId = model.getId();
        author.userName = model.getUserName();
        author.name = model.getFullName();
        author.bio = model.getBio();
        author.avatarUrl = model.getAvatarUrl();
        author.isFollowing = model.isFollowing();

        if (saveRoutes) {

            ActiveAndroid.beginTransaction();

            try {

                for (Tour route : model.getRoutes()) {

                    Route entity = Route.getById(route.getId());

                    if (entity == null) {
                        entity = new Route();
                        entity.isFull = false;
                        entity = populateRoute(entity, route, false);
                    }

                    entity.author = author;
                    entity.save();
                }

                ActiveAndroid.setTransactionSuccessful();

            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        return author;
    }

    /**
     * Builds a profile model from an author entity; with loadRoutes set, each linked route is
     * mapped without its children, so the author's tour list carries only route-level fields.
     */
    private static final UserProfile2 toAuthorModel(Author author, boolean loadRoutes) {

        UserProfile2 model = new UserProfile2();

        // A null author is replaced by an empty one, so the returned model has unset fields
        // instead of throwing.
        if (author == null) {
            author = new Author();
        }

        model.setId(author.userId);
        model.setUserName(author.userName);
        model.setName(author.name);
        model.setBio(author.bio);
        model.setAvatarUrl(author.avatarUrl);

        if (loadRoutes) {

            List<Tour> tours = new ArrayList<>();

            for (Route route : author.routes()) {

                tours.add(toRouteModel(route, false));
            }

            model.setRoutes(tours);
        }

        return model;
    }

    private static final IndoorLabel fillIndoorLabel(IndoorLabel label, final IndoorTourLabelModel model) {

        label.id = model.getId();
        label.name = model.getName();

        return label;
    }

    private static final IndoorTourLabelModel toIndoorLabelModel(IndoorLabel label) {

        IndoorTourLabelModel model = new IndoorTourLabelModel();

        model.setId(label.id);
        model.setName(label.name);

        return model;
    }

    /**
     * Besides copying the image fields, stores the owning location id passed in; toLocationModel
     * later finds a location's images by that id through LocationImage.getAllByLocationId.
     */
    private static final LocationImage fillLocationImage(LocationImage image, final TourImage model, String locationId) {

        image.imageId = model.getId();
        image.thumbUrl = model.getThumbUrl();
        image.url = model.getUrl();
        image.position = model.getPosition();
        image.locationId = locationId;

        return image;
    }

    private static final TourImage toLocationImageModel(LocationImage image) {

        TourImage model = new TourImage();

        model.setId(image.imageId);
        model.setUrl(image.url);
        model.setThumbUrl(image.thumbUrl);
        model.setPosition(image.position);

        return model;
    }

    /**
     * Copies a stop's fields onto a location entity, then writes up to three related records, each
     * in its own transaction: the 3D texture with its texts, the stop's images and its indoor
     * label. The location itself keeps only the texture and label ids; the caller saves the
     * location.
     */
    private static final Location fillLocation(Location location, final TourLocation model) {

        location.title = model.getTitle();
        location.clipUrl = model.getClipUrl();
        location.createdDate = model.getCreatedAt();
        location.index = model.getIndex();
        location.latitude = model.getLatitude();
        location.longitude = model.getLongitude();
        location.locationDescription = model.getDescription();
        location.locationId = model.getId();
        location.gpsTriggerRadius = model.getGpsTriggerRadius();
        location.bearing = model.getBearing();
        location.bearingTolerance = model.getBearingTolerance();
        location.imageUrl = model.getImageUrl();

        // Booleans are stored as the ints 1 and 0; toLocationModel turns them back with a test for
        // == 1, so any other stored value reads as false.
        location.has360Video = model.isHas360Video() ? 1:0;
        location.has3dAnimation = model.isHas3dAnimation() ? 1:0;
        location.animationObjectSfb = model.getAnimationObjectSfb();
        location.video360 = model.getVideo360();
        location.animationObjectType = model.getAnimationObjectType();
        location.directions = model.getDirections();
        location.distanceNext = model.getDistanceNext();
        location.nextCoordinates = model.getNextCoordinates();
        location.locationType = model.getLocationType();

        location.address = model.getStreetAddress();
        location.sectionId = model.getSectionId();
        location.isShowActionButton = model.isShowActionButton() ? 1:0;

        // A texture is written only when the model carries one with a non-empty id; otherwise
        // texture3dId is left as it was on the entity.
        if (model.getTexture3d() != null && !TextUtils.isEmpty(model.getTexture3d().id)) {

            ActiveAndroid.beginTransaction();

            try {

                // Upsert by texture id; fillTexture3d also writes the texture's texts and may
                // throw, and since this try has no catch, that exception leaves fillLocation
                // without saving the texture.
                Texture3d texture = Texture3d.getById(model.getTexture3d().getId());

                if (texture == null) {
                    texture = new Texture3d();
                }

                fillTexture3d(texture, model.getTexture3d());
                texture.save();

                ActiveAndroid.setTransactionSuccessful();

            } finally {
                ActiveAndroid.endTransaction();
            }

            Texture3dText.getAll(10, 0);

            // Only the id is kept on the location; toLocationModel loads the texture row by this
            // id when reading the stop back.
            location.texture3dId = model.getTexture3d().id;
        }

        // Images are upserted by image id and tagged with this stop's id; any failure is printed
        // and the image batch rolls back, while the location itself is still returned for saving.
        if ( model.getImages() != null && !model.getImages().isEmpty()) {
            ActiveAndroid.beginTransaction();

            try {

                for (TourImage image: model.getImages()) {

                    LocationImage imageEntity = LocationImage.getById(image.getId());

                    if (imageEntity == null) {
                        imageEntity = new LocationImage();
                    }

                    fillLocationImage(imageEntity, image, model.getId());
                    imageEntity.save();
                }

                ActiveAndroid.setTransactionSuccessful();

            } catch (Exception exx) {

                exx.printStackTrace();

            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        // The indoor label is upserted by its id, tagged with the location id, and the location
        // keeps the label id for toLocationModel to reload.
        if(model.getIndoorTourLabel() != null && !TextUtils.isEmpty(model.getIndoorTourLabel().getId())){

            ActiveAndroid.beginTransaction();

            try {

                IndoorLabel label = IndoorLabel.getById(model.getIndoorTourLabel().getId());

                if(label == null){
                    label = new IndoorLabel();
                }

                fillIndoorLabel(label, model.getIndoorTourLabel());
                label.locationId = model.getId();
                label.save();

                ActiveAndroid.setTransactionSuccessful();

            } finally {
                ActiveAndroid.endTransaction();
            }
            location.indoorLabelId = model.getIndoorTourLabel().getId();
        }

        return location;
    }

    /**
     * Rebuilds a stop model from a location row. The texture and indoor label are always set to a
     * non-null object, an empty one when no id is stored or no row matches; images are set only
     * when stored images exist for the stop's id.
     */
    private static final TourLocation toLocationModel(Location loc) {

        TourLocation model = new TourLocation();

        model.setTitle(loc.title);
        model.setClipUrl(loc.clipUrl);
        model.setCreatedAt(loc.createdDate);
        model.setIndex(loc.index);
        model.setLatitude(loc.latitude);
        model.setLongitude(loc.longitude);
        model.setDescription(loc.locationDescription);
        model.setGpsTriggerRadius(loc.gpsTriggerRadius);
        model.setId(loc.locationId);
        model.setBearing(loc.bearing);
        model.setBearingTolerance(loc.bearingTolerance);
        model.setImageUrl(loc.imageUrl);

        model.setHas360Video(loc.has360Video == 1);
        model.setHas3dAnimation(loc.has3dAnimation == 1);

        model.setAnimationObjectSfb(loc.animationObjectSfb);
        model.setVideo360(loc.video360);
        model.setAnimationObjectType(loc.animationObjectType);
        model.setDirections(loc.directions);
        model.setDistanceNext(loc.distanceNext);
        model.setNextCoordinates(loc.nextCoordinates);
        model.setLocationType(loc.locationType);

        model.setStreetAddress(loc.address);
        model.setSectionId(loc.sectionId);
        model.setShowActionButton(loc.isShowActionButton == 1);

        // Starts as an empty texture so the model never carries a null texture, even when the
        // stored id is missing or points to no row.
        Texture3D model3d = new Texture3D();

        if (loc.texture3dId != null && !TextUtils.isEmpty(loc.texture3dId)) {

            Texture3d texture = Texture3d.getById(loc.texture3dId);

            if (texture != null) {
                model3d = toTexture3dModel(texture);
            }
        }

        model.setTexture3d(model3d);

        // The lookup key is the model id just copied from loc.locationId, which matches the
        // locationId that fillLocationImage stored on each image.
        List<LocationImage> locationImageList = LocationImage.getAllByLocationId(model.getId());
        System.out.println("-------locationImage---------"+locationImageList.size());
        if (!locationImageList.isEmpty()) {
            List<TourImage> result = new ArrayList<>();
            for (int i=0; i<locationImageList.size(); i++) {
                result.add(toLocationImageModel(locationImageList.get(i)));
            }
            model.setImages(result);
            System.out.println("-------result----getImages-----"+model.getImages().size());
        }

        // Same default as the texture: an empty label unless a stored label id resolves to a row.
        IndoorTourLabelModel indoorTourLabelModel = new IndoorTourLabelModel();

        if (loc.indoorLabelId != null && !TextUtils.isEmpty(loc.indoorLabelId)) {
            IndoorLabel indoorLabel = IndoorLabel.getById(loc.indoorLabelId);
            if (indoorLabel != null) {
                indoorTourLabelModel = toIndoorLabelModel(indoorLabel);
            }
        }
        model.setIndoorTourLabel(indoorTourLabelModel);

        return model;
    }

    private static final Texture3dText fillTexture3dText(Texture3dText text, final ContentItem model) {

        text.textureId = model.getId();
        text.texture3dId = model.getTexture3dId();
        text.link = model.getLink();
        text.title = model.getTitle();
        text.description = model.getDescription();

        return text;
    }

    /**
     * Copies the texture's own fields, then upserts each of its texts by text id in one
     * transaction. Any exception, including one from a null text list, rolls the texts back and is
     * rethrown wrapped in a RuntimeException; inside populateRoute's location loop it ends up
     * caught and printed.
     */
    private static final Texture3d fillTexture3d(Texture3d texture, final Texture3D model) {

        texture.textureId = model.getId();
        texture.title = model.getTitle();
        texture.type = model.getType();
        texture.latitude = model.getLatitude();
        texture.longitude = model.getLongitude();

        ActiveAndroid.beginTransaction();

        try {

            for (ContentItem item : model.getTexture3dTexts()) {

                Texture3dText textEntity = Texture3dText.getById(item.getId());

                if (textEntity == null) {
                    textEntity = new Texture3dText();
                }

                fillTexture3dText(textEntity, item);
                textEntity.save();
            }

            ActiveAndroid.setTransactionSuccessful();

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            ActiveAndroid.endTransaction();
        }

        return texture;
    }

    /**
     * Builds the texture model and attaches every text row stored under this texture's id, in the
     * order Texture3dText.getAllByTextureId returns them.
     */
    private static final Texture3D toTexture3dModel(Texture3d texture) {

        Texture3D model = new Texture3D();

        model.setTitle(texture.title);
        model.setLatitude(texture.latitude);
        model.setLongitude(texture.longitude);
        model.setType(texture.type);

        List<Texture3dText> items = Texture3dText.getAllByTextureId(texture.textureId);

        List<ContentItem> texts = new ArrayList<>();

        for (int i = 0, cnt = items.size(); i < cnt; i++) {

            texts.add(toTexture3dTextModel(items.get(i)));
        }

        model.setTexture3dTexts(texts);

        return model;
    }

    /**
     * Copies title, creation time, description and link from a stored text onto a new content
     * item.
     */
    private static final ContentItem toTexture3dTextModel(Texture3dText text) {

        ContentItem model = new ContentItem();

        model.setTitle(text.title);
        model.setCreatedAt(text.createdAt);
        model.setDescription(text.description);
        model.setLink(text.link);

        return model;
    }

    /**
     * Music entries are stored with the same location-like fields as a stop: position, clip,
     * trigger radius and bearing.
     */
    private static final Music fillMusic(Music music, final LightLocation model) {

        music.title = model.getTitle();
        music.clipUrl = model.getClipUrl();
        music.createdDate = model.getCreatedAt();
        music.index = model.getIndex();
        music.latitude = model.getLatitude();
        music.longitude = model.getLongitude();
        music.locationDescription = model.getDescription();
        music.locationId = model.getId();
        music.gpsTriggerRadius = model.getGpsTriggerRadius();
        music.bearing = model.getBearing();
        music.bearingTolerance = model.getBearingTolerance();
        music.imageUrl = model.getImageUrl();

        return music;
    }

    private static final LightLocation toMusicModel(Music music) {

        LightLocation model = new LightLocation();

        model.setTitle(music.title);
        model.setClipUrl(music.clipUrl);
        model.setCreatedAt(music.createdDate);
        model.setIndex(music.index);
        model.setLatitude(music.latitude);
        model.setLongitude(music.longitude);
        model.setDescription(music.locationDescription);
        model.setGpsTriggerRadius(music.gpsTriggerRadius);
        model.setId(music.locationId);
        model.setBearing(music.bearing);
        model.setBearingTolerance(music.bearingTolerance);
        model.setImageUrl(music.imageUrl);

        return model;
    }

    /**
     * Copies all section fields, including routeId from the model; populateRoute then overwrites
     * routeId with the owning route's id.
     */
    private static final Section fillSection(Section section, final Section2 model) {

        section.sectionId = model.getId();
        section.name = model.getName();
        section.description = model.getDescription();
        section.directions = model.getDirections();
        section.duration = model.getDuration();
        section.imageUrl = model.getImageUrl();
        section.routeId = model.getRouteId();
        section.index = model.getIndex();
        section.labelText = model.getLabelText();
        section.labelColourCode = model.getLabelColourCode();

        return section;
    }

    private static final Section2 toSectionModel(Section sect) {

        Section2 model = new Section2();

        model.setId(sect.sectionId);
        model.setName(sect.name);
        model.setDescription(sect.description);
        model.setDirections(sect.directions);
        model.setDuration(sect.duration);
        model.setImageUrl(sect.imageUrl);
        model.setRouteId(sect.routeId);
        model.setIndex(sect.index);
        model.setLabelText(sect.labelText);
        model.setLabelColourCode(sect.labelColourCode);

        return model;
    }

    /**
     * Copies the farewell clip's fields; populateRoute calls this only when no farewell row with
     * the model's id exists yet.
     */
    private static final FarewellAudio fillFarewellAudio(FarewellAudio audio, final FarewellAudio2 model) {

        audio.farewellId = model.getId();
        audio.title = model.getTitle();
        audio.farewellDescription = model.getDescription();
        audio.clipUrl = model.getClipUrl();
        audio.createdDate = model.getCreatedAt();

        return audio;
    }

    private static final FarewellAudio2 toFarewellAudioModel(FarewellAudio audio) {

        FarewellAudio2 model = new FarewellAudio2();

        model.setId(audio.farewellId);
        model.setTitle(audio.title);
        model.setDescription(audio.farewellDescription);
        model.setCreatedAt(audio.createdDate);
        model.setClipUrl(audio.clipUrl);

        return model;
    }

    /**
     * Copies the lost-warning clip's fields; like the farewell, used only for a row not yet
     * stored.
     */
    private static final LostWarning fillLostWarning(LostWarning warning, final LostWarning2 model) {

        warning.lostWarningId = model.getId();
        warning.title = model.getTitle();
        warning.description = model.getDescription();
        warning.clipUrl = model.getClipUrl();
        warning.createdDate = model.getCreatedAt();

        return warning;
    }

    private static final LostWarning2 toLostWarningModel(LostWarning warning) {

        LostWarning2 model = new LostWarning2();

        model.setId(warning.lostWarningId);
        model.setTitle(warning.title);
        model.setDescription(warning.description);
        model.setCreatedAt(warning.createdDate);
        model.setClipUrl(warning.clipUrl);

        return model;
    }

    /**
     * Copies a tour's route-level fields onto the entity and returns it unsaved, so the caller
     * must save the route. With populateChilds set, it also rewrites the route's stops and
     * sections, adds its music entries and links farewell, lost warning, author and city; related
     * rows that already exist are reused as stored and not refreshed from the model.
     */
    public static final Route populateRoute(Route entity, final Tour model, boolean populateChilds) {

        entity.routeId = model.getId();
        entity.createdAt = model.getCreatedAt();
        entity.description = model.getDescription();
        entity.distance = model.getDistance();
        entity.duration = model.getDuration();
        entity.imageUrl = model.getImageUrl();
        entity.coordinates = model.getCoordinates();
        entity.landmarks = model.getLandmarks();
        entity.isPurchased = model.isPurchased();
        entity.distanceFromUser = model.getDistanceFromUser();
        entity.routeUrl = model.getRouteUrl();
        entity.title = model.getTitle();
        entity.totalNumberOfRatings = model.getTotalNumberOfRatings();
        entity.latitude = model.getLatitude();
        entity.longitude = model.getLongitude();
        entity.summary = model.getSummary();
        entity.totalDownloadSize = model.getTotalDownloadSize();
        entity.startPoint = model.getStartPoint();
        entity.bestTime = model.getBestTime();
        entity.precautions = model.getPrecautions();
        entity.placesToVisit = model.getPlacesToVisit();
        entity.ratingAverage = model.getRatingAverage();
        entity.canRate = model.getCanRate();
        entity.isFeaturedTour = model.isFeaturedTour();
        entity.isIndoor = model.isIndoor();
        entity.isComingSoon = model.isComingSoon();
        entity.speed = model.getSpeed();
        entity.noPlayEndTour = model.isNoPlayEndTour();
        entity.nonSequentialTriggering = model.isNonSequentialTriggering();
        entity.nonSequentialNextLocation = model.isNonSequentialNextLocation();
        // The price tier is dereferenced without a check, so the model must carry one or this
        // throws a NullPointerException.
        entity.priceId = model.getPriceTier().getPriceTierId();
        entity.price = model.getPriceTier().getPrice();
        entity.productId = model.getPriceTier().getProductId();
        entity.rateValue = model.getRateValue();

        // The server's tours never carry the flag, so a stored download keeps its own.
        entity.newDownloadMethod = model.getNewDownloadMethod() ? 1 : entity.newDownloadMethod;
        entity.musicType = model.getMusicType();
        entity.playlistUrl = model.getPlaylistUrl();
        entity.playlistSongs = model.getPlaylistSongs();

        // With transport settings present, each field is copied; isNoPlayLostWarning is read from
        // the tour itself, not from the transport.
        if (model.getTransport() != null) {
            entity.transportId = model.getTransport().getId();
            entity.transportName = model.getTransport().getName();
            entity.transportSpeed = model.getTransport().getSpeed();
            entity.isNoPlayLostWarning = model.isNoPlayLostWarning();
            entity.lostWarningSensitivity = model.getTransport().getLostWarningSensitivity();
            entity.zoomLevel = model.getTransport().getZoomLevel();
        } else {
            entity.transportId = 1;
            entity.transportName = "Walk";
            entity.transportSpeed = 5000f;
            entity.isNoPlayLostWarning = true;
            entity.lostWarningSensitivity = 75;
            entity.zoomLevel = 17;
        }

        // Keep the stored value if it is already non-zero and the model's value is zero
        if (entity.gpsTriggerRadius == 0 || model.getGpsTriggerRadius() != 0) {
            // Example: a stored radius of 50 with a model radius of 0 fails both tests and keeps
            // 50; a model radius of 30 is always written; with stored 0 and model 0 the 0 is
            // written.
            entity.gpsTriggerRadius = model.getGpsTriggerRadius();
        }

        // Same as gpsTriggerRadius
        if (entity.ratingTotalPoint == 0 || model.getRatingTotalPoint() != 0) {
            // Example: a stored total of 12 and a model total of 0 keeps 12; a model total of 8
            // replaces it.
            entity.ratingTotalPoint = model.getRatingTotalPoint();
        }

        // Save language
        if (model.getLanguage() != null) {

            // An existing language row is reused as stored; only a new one is filled from the
            // model, and in that case languageId comes from the model through fillLanguage.
            Language language = Language.getById(model.getLanguage().getId());

            if (language == null) {
                language = new Language();
                fillLanguage(language, model.getLanguage());
            }

            entity.languageId = language.languageId;
            // The language is saved even when found unchanged, so the row exists for
            // toRouteModel's lookup by languageId.
            language.save();
        }

        if (populateChilds) {

            // Save tour locations

            Location.deleteAllByRoute(entity);

            // The stops were deleted just before this transaction opens; each stop is then
            // inserted anew. An exception is printed, and only the inserts made in this
            // transaction roll back.
            ActiveAndroid.beginTransaction();

            try {

                for (TourLocation location : model.getLocations()) {

                    Timber.tag("test").d("database bearing = %d", location.getBearing() );

                    Location loc = new Location();

                    loc = fillLocation(loc, location);
                    // Both the route id column and the route relation are set, so the stop can be
                    // found by route id and through the relation.
                    loc.routeId = entity.routeId;
                    loc.route = entity;

                    loc.save();
                }

                ActiveAndroid.setTransactionSuccessful();

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                ActiveAndroid.endTransaction();
            }

            // Save route sections

            Section.deleteAllByRoute(entity);

            // Sections were deleted before this transaction; each one is inserted with the route
            // id, and failures are printed and rolled back as with the stops.
            ActiveAndroid.beginTransaction();

            try {

                for (Section2 section : model.getSections()) {

                    Section sect = new Section();

                    sect = fillSection(sect, section);
                    sect.routeId = entity.routeId;

                    sect.save();
                }

                ActiveAndroid.setTransactionSuccessful();

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                ActiveAndroid.endTransaction();
            }

            // Music entries are inserted with both route id and route relation, in their own
            // transaction with the same print-and-roll-back handling.
            ActiveAndroid.beginTransaction();

            try {

                for (LightLocation loc : model.getMusics()) {

                    Music music = new Music();

                    music = fillMusic(music, loc);
                    music.routeId = entity.routeId;
                    music.route = entity;

                    music.save();
                }

                ActiveAndroid.setTransactionSuccessful();

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                ActiveAndroid.endTransaction();
            }

            // Save farewell
            if (model.getFarewellAudio() != null) {

                // The farewell id on the route comes from the found row or, for a new one, from
                // the model through fillFarewellAudio.
                FarewellAudio farewell = FarewellAudio.getById(model.getFarewellAudio().getId());

                if (farewell == null) {
                    farewell = new FarewellAudio();
                    fillFarewellAudio(farewell, model.getFarewellAudio());
                }

                entity.farewellId = farewell.farewellId;
                farewell.save();
            }

            // Save lost warning
            if (model.getLostWarning() != null) {

                // Same pattern as the farewell: an existing warning is reused unchanged, a new one
                // is filled from the model.
                LostWarning warning = LostWarning.getById(model.getLostWarning().getId());

                if (warning == null) {
                    warning = new LostWarning();
                    fillLostWarning(warning, model.getLostWarning());
                }

                entity.lostWarningId = warning.lostWarningId;
                warning.save();
            }

            // Save author
            if (model.getAuthor() != null) {

                // A new author is filled without touching its routes and marked not full; an
                // existing author is linked and saved again as stored.
                Author author = Author.getById(model.getAuthor().getId());

                if (author == null) {
                    author = new Author();
                    author = fillAuthor(author, model.getAuthor(), false);
                    author.isFull = false;
                }

                entity.author = author;
                author.save();
            }

            if (model.getCity() != null) {

                // An existing city row is reused; cityId is always taken from the model, so it
                // matches the linked row either way.
                City city = City.getById(model.getCity().getCityId());

                if (city == null) {

                    city = new City();
                    city = fillCity(city, model.getCity());
                }

                entity.city = city;
                entity.cityId = model.getCity().getCityId();

                city.save();
            }
        }

        return entity;
    }

    /**
     * Saves a tour as a route: a new route is written with all its children, while an existing
     * route only has its route-level fields refreshed and keeps its stored children. Tours without
     * an id are ignored.
     */
    public static final void saveRoute(Tour model) {

        if (model == null || model.getId() == null) {
            return;
        }

        Route route = Route.getById(model.getId());

        boolean populateChilds = false;

        if (route == null) {
            route = new Route();
            populateChilds = true;
        }

        route = populateRoute(route, model, populateChilds);

        // isFull is only ever raised here, never cleared: a stored full route that arrives with
        // isDownloaded false stays full.
        if (model.isDownloaded()) {
            route.isFull = true;
        }

        route.save();
    }

    /**
     * Updates the four rating fields of a stored route; a null model is ignored and an unknown id
     * changes nothing but still commits an empty transaction.
     */
    public static final void updateRouteRatings(Tour model) {
        if (model == null) {
            return;
        }

        ActiveAndroid.beginTransaction();
        Route route = Route.getById(model.getId());

        if (route != null) {
            route.totalNumberOfRatings = model.getTotalNumberOfRatings();
            route.canRate = model.getCanRate();
            route.ratingAverage = model.getRatingAverage();
            route.rateValue = model.getRateValue();
            route.save();
        }

        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    /**
     * All saves share one transaction; an exception from any route rolls back the whole batch and
     * propagates to the caller.
     */
    public static final void saveRoutes(List<Tour> models) {

        ActiveAndroid.beginTransaction();

        try {

            for (Tour model : models) {
                saveRoute(model);
            }

            ActiveAndroid.setTransactionSuccessful();

        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Always rewrites the route with its children, then marks it as a downloaded preview and not
     * full, whatever it was before.
     */
    public static final void saveDownloadedPreview(final Tour model) {

        if (model == null || model.getId() == null) {
            return;
        }

        Route route = Route.getById(model.getId());

        if (route == null) {
            route = new Route();
        }

        route = populateRoute(route, model, true);
        route.isFull = false;
        route.isDownloadedPreview = true;
        route.save();
    }

    /**
     * Like saveDownloadedPreview but sets isFull to the given flag and leaves isDownloadedPreview
     * as stored.
     */
    public static final void saveRouteWithFullFlag(Tour model, boolean flag) {

        if (model == null || model.getId() == null) {
            return;
        }

        Route route = Route.getById(model.getId());

        if (route == null) {
            route = new Route();
        }

        route = populateRoute(route, model, true);
        route.isFull = flag;
        route.save();
    }

    public static final void saveFullRoute(final Tour model) {

        if (model == null || model.getId() == null) {
            return;
        }

        Route route = Route.getById(model.getId());

        if (route == null) {
            route = new Route();
        }

        // One transaction: a child write that failed in populateRoute rolls the whole route back,
        // so it is never stored as full without its stops.
        ActiveAndroid.beginTransaction();
        try {
            route = populateRoute(route, model, true);
            route.isFull = true;

            // Forced to 1 here; populateRoute keeps a stored value when the tour's own flag is
            // false, so a full route stays 1 on later saves, and toRouteModel reads 1 as true.
            route.newDownloadMethod = 1;

            route.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Returns the route with its children whether or not it is full; null when no row has this id.
     */
    public static final Tour getRoute(String routeId) {

        Route route = Route.getById(routeId);

        if (route == null) {
            return null;
        }

        return toRouteModel(route, true);
    }

    /**
     * Pages through a city's routes with the given limit and offset, mapping each without its
     * children.
     */
    public static final List<Tour> getRoutesByCity(int cityId, int limit, int offset) {

        List<Tour> result = new ArrayList<>();
        List<Route> data = Route.getByCity(cityId, limit, offset);

        for (Route route : data) {
            result.add(toRouteModel(route, false));
        }

        return result;
    }

    public static final List<String> getDownloadedRouteIds() {

        List<String> result = new ArrayList<>();

        List<Route> data = Route.getDownloadedRoutes();
        String id;

        // Rows with a null route id are left out, so the list may be shorter than the number of
        // downloaded rows.
        for (Route route : data) {

            id = route.routeId;

            if (id != null) {
                result.add(id);
            }
        }

        return result;
    }

    /**
     * Returns null for an empty id, an unknown route or a route not marked full; only full routes
     * are mapped with their children.
     */
    public static final Tour getFullRoute(String routeId) {

        if (TextUtils.isEmpty(routeId)) {
            return null;
        }

        Route route = Route.getById(routeId);

        if (route == null || !route.isFull) {
            return null;
        }

        return toRouteModel(route, true);
    }

    public static final boolean isRouteAvailable(String routeId) {

        // Any exception from the lookup is swallowed and leaves route null, so this returns false
        // instead of throwing.
        Route route = null;

        try {
            route = Route.getById(routeId);
        } catch (Exception ex) {}

        // Available means stored as either a downloaded preview or a full route.
        return route != null && (route.isDownloadedPreview || route.isFull);
    }

    public static final boolean isRouteFull(String routeId) {

        Route route = null;

        try {
            route = Route.getById(routeId);
        } catch (Exception ex) {}

        return route != null && route.isFull;
    }

    /**
     * Builds a tour model from a route row. Price tier and transport are always built from the
     * stored columns, and the city is set whenever the relation is present; author, stops,
     * sections, music, farewell and lost warning are added only with populateChilds set.
     */
    private static final Tour toRouteModel(Route entity, boolean populateChilds) {

        Tour model = new Tour();

        model.setId(entity.routeId);
        model.setCreatedAt(entity.createdAt);
        model.setDescription(entity.description);
        model.setDistance(entity.distance);
        model.setDuration(entity.duration);
        model.setImageUrl(entity.imageUrl);
        model.setCoordinates(entity.coordinates);
        model.setLandmarks(entity.landmarks);
        model.setPurchased(entity.isPurchased);
        model.setDistanceFromUser(entity.distanceFromUser);
        model.setRouteUrl(entity.routeUrl);
        model.setTitle(entity.title);
        model.setTotalNumberOfRatings(entity.totalNumberOfRatings);
        model.setLatitude(entity.latitude);
        model.setLongitude(entity.longitude);
        model.setSummary(entity.summary);
        model.setTotalDownloadSize(entity.totalDownloadSize);
        model.setStartPoint(entity.startPoint);
        model.setBestTime(entity.bestTime);
        model.setPrecautions(entity.precautions);
        model.setPlacesToVisit(entity.placesToVisit);
        model.setMbtile(entity.mbTile);
        model.setRatingAverage(entity.ratingAverage);
        model.setCanRate(entity.canRate);
        model.setIsFeaturedTour(entity.isFeaturedTour);
        model.setIndoor(entity.isIndoor);
        model.setComingSoon(entity.isComingSoon);
        model.setSpeed(entity.speed);
        model.setNoPlayEndTour(entity.noPlayEndTour);
        model.setNonSequentialTriggering(entity.nonSequentialTriggering);
        model.setNonSequentialNextLocation(entity.nonSequentialNextLocation);
        model.setRatingTotalPoint(entity.ratingTotalPoint);
        model.setGpsTriggerRadius(entity.gpsTriggerRadius);
        model.setLastLocation(entity.lastLocation);
        model.setLastLocationDuration(entity.lastLocationDuration);

        model.setRateValue(entity.rateValue);

        // Only a stored 1 reads as true; 0 or any other value reads as false.
        model.setNewDownloadMethod(1 == entity.newDownloadMethod);
        model.setMusicType(entity.musicType);

        model.setPlaylistUrl(entity.playlistUrl);
        model.setPlaylistSongs(entity.playlistSongs);

        PriceTier priceTier = new PriceTier();
        priceTier.setPriceTierId(entity.priceId);
        priceTier.setPrice(entity.price);
        priceTier.setProductId(entity.productId);
        model.setPriceTier(priceTier);

        MapSettings mapSettings = new MapSettings();
        mapSettings.setId(entity.transportId);
        mapSettings.setName(entity.transportName);
        mapSettings.setSpeed(entity.transportSpeed);
        mapSettings.setLostWarningSensitivity(entity.lostWarningSensitivity);
        mapSettings.setZoomLevel(entity.zoomLevel);
        model.setTransport(mapSettings);

        // Get language
        if (entity.languageId != null) {

            Language language = Language.getById(entity.languageId);

            // A stored language id that no longer matches a row leaves the model's language null.
            model.setLanguage((language != null) ? toLanguageModel(language):null);
        }

        if (populateChilds) {

            model.setAuthor(toAuthorModel(entity.author, false));

            // Children come back in the order the route's relation lookups return them, copied
            // into fixed-size arrays.
            List<Location> locations = entity.locations();
            TourLocation[] locs = new TourLocation[locations.size()];
            int cnt = locations.size();

            for (int i = 0; i < cnt; i++) {
                locs[i] = toLocationModel(locations.get(i));
            }

            model.setLocations(locs);

            List<Section> sections = entity.sections();
            Section2[] sects = new Section2[sections.size()];
            cnt = sections.size();

            for (int i = 0; i < cnt; i++) {
                sects[i] = toSectionModel(sections.get(i));
            }

            model.setSections(sects);

            List<Music> musics = entity.musics();
            LightLocation[] loc = new LightLocation[musics.size()];
            cnt = musics.size();

            for (int i = 0; i < cnt; i++) {
                loc[i] = toMusicModel(musics.get(i));
            }

            model.setMusics(loc);

            if (entity.farewellId != null) {

                FarewellAudio farewell = FarewellAudio.getById(entity.farewellId);

                model.setFarewellAudio((farewell != null) ? toFarewellAudioModel(farewell):null);
            }

            if (entity.lostWarningId != null) {

                LostWarning warning = LostWarning.getById(entity.lostWarningId);

                model.setLostWarning((warning != null) ? toLostWarningModel(warning):null);
            }
        }

        if (entity.city != null) {
            model.setCity(toCityModel(entity.city));
        }

        return model;
    }

    /**
     * Appends a new purchase row on each call, stamped with the current time in milliseconds;
     * getPurchaseKey reads the latest one.
     */
    public static void recordPurchase(String productId) {

        ActiveAndroid.beginTransaction();

        try {
            Purchase purchase = new Purchase();
            purchase.product = productId;
            purchase.time = System.currentTimeMillis();
            purchase.save();
            ActiveAndroid.setTransactionSuccessful();

        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Stores the product id in the history row's routeId field; isPurchased looks rows up by that
     * value.
     */
    public static void recordPurchaseHistory(String productId) {

        ActiveAndroid.beginTransaction();

        try {
            PurchaseHistory purchase = new PurchaseHistory();
            purchase.routeId = productId;
            purchase.time = System.currentTimeMillis();
            purchase.save();
            ActiveAndroid.setTransactionSuccessful();

        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * An empty or null product id is never purchased; otherwise a matching history row means
     * purchased.
     */
    public static boolean isPurchased(String productId) {

        if (TextUtils.isEmpty(productId)) {
            return false;
        }

        return PurchaseHistory.isPurchased(productId) != null;
    }

    public static void deleteAllPurchaseHistory() {
        PurchaseHistory.deleteAll();
    }

    /**
     * Builds a key from the product id and the last digit of the latest purchase's row id: row id
     * 23 gives "abc_3" for product "abc", and with no purchase the suffix is "_0".
     */
    public static String getPurchaseKey(String productId) {

        Model purchase = Purchase.getLastPurchase(productId);

        if (purchase != null) {
            return productId + "_" + (purchase.getId() % 10);
        } else {
            return productId + "_0";
        }
    }

    /**
     * Returns the stored stop index, or -1 for an empty id or a route that is not stored.
     */
    public static int getLastLocation(String routeId) {

        if (routeId == null || TextUtils.isEmpty(routeId)) {
            return -1;
        }

        Route route = Route.getById(routeId);

        return (route != null) ? route.lastLocation:-1;
    }

    /**
     * Same lookup as getLastLocation, returning the stored duration or -1.
     */
    public static int getLastLocationDuration(String routeId) {

        if (routeId == null || TextUtils.isEmpty(routeId)) {
            return -1;
        }

        Route route = Route.getById(routeId);

        return (route != null) ? route.lastLocationDuration:-1;
    }

    /**
     * Saves the playback index and duration together; an unknown route leaves the database
     * unchanged.
     */
    public static void updateLastLocation(String routeId, int index, int duration) {

        if (routeId == null || TextUtils.isEmpty(routeId)) {
            return;
        }

        ActiveAndroid.beginTransaction();

        try {

            Route route = Route.getById(routeId);

            if (route != null) {
                route.lastLocation = index;
                route.lastLocationDuration = duration;

                route.save();
            }

            ActiveAndroid.setTransactionSuccessful();

        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Marks the transaction successful only when a route was found and saved; a null or unknown id
     * commits nothing.
     */
    public static void updateMusicType(String routeId, String musicType) {

        ActiveAndroid.beginTransaction();

        try {
            Route route = null;

            if (routeId != null) {
                route = Route.getById(routeId);
                if (route != null) {
                    route.musicType = musicType;
                }
            }

            if (route != null) {
                route.save();
                ActiveAndroid.setTransactionSuccessful();
            }

        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Falls back to "music" for an empty id or an unknown route; a stored route returns its own
     * value, even when that is null.
     */
    public static String getMusicType(String routeId) {

        String musicType = "music";

        if (routeId == null || TextUtils.isEmpty(routeId)) {
            return musicType;
        }

        Route route = Route.getById(routeId);

        if (route != null) {
            musicType = route.musicType;
        }

        return musicType;
    }

    public static void addLocationColumnsIfMissing() {

        // Only applies to database schema version 41
        if (ActiveAndroid.getDatabase().getVersion() != 41) {
            return;
        }

        // Each check reads the table's column list separately; a failed check counts as a missing
        // column.
        boolean sectionId  = columnExists("location", "section_id");
        boolean isShowActionButton = columnExists("location", "is_show_action_button");

        // If either column exists nothing is added, so when exactly one is present the other stays
        // missing; both are added only when neither exists.
        if (sectionId || isShowActionButton) {
            return;
        }

        // Each ALTER adds one column; a SQLite error is logged and, if the first statement fails,
        // the second is not run.
        try {
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE location ADD section_id VARCHAR;");
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE location ADD is_show_action_button BIT;");
        } catch (SQLiteException e) {
            Timber.tag("TourGuide").e(e);
        }
    }

    public static boolean columnExists(String table, String column) {

        boolean result = false;

        try {
            Cursor cursor = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(" + table + ")", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    if (column.equalsIgnoreCase(name)) {
                        result = true;
                        break;
                    }
                }
                // The cursor is closed once the scan ends, including after an early break on a
                // match.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Timber.tag("TourGuide").e(e);
        }

        return result;
    }
}
