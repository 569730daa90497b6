/*
 * Stores authors in the author table through ActiveAndroid. Static finders page through the rows,
 * fetch one row by user_id or count the rows, and routes() follows the Route foreign key back to
 * this row.
 */
package me.solledor.android.model.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "author")
public class Author extends Model {

    @Column(name = "user_id")
    public String userId;

    @Column(name = "user_name")
    public String userName;

    @Column(name = "name")
    public String name;

    @Column(name = "avatar_url")
    public String avatarUrl;

    @Column(name = "bio")
    public String bio;

    @Column(name = "is_following")
    public boolean isFollowing;

    @Column(name = "is_full")
    public boolean isFull;

    public static final List<Author> getAll(int limit, int offset) {
        return new Select().from(Author.class).limit(limit).offset(offset).execute();
    }

    /**
     * Returns the first matching row, or null if there is none; user_id has no unique constraint.
     */
    public static final Author getById(String userId) {
        return new Select().from(Author.class).where("user_id = ?", userId).executeSingle();
    }

    public static final int getCount() {
        return new Select().from(Author.class)
            .count();
    }

    /**
     * Matches Route rows whose Author column holds this row's database id, which exists only after
     * this author is saved.
     */
    public List<Route> routes() {
        return getMany(Route.class, "Author");
    }

}
