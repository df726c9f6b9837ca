// Stand-in for Firebase Authentication, a sign-in service that no registry here serves: accounts
// are held in memory, and an unknown email or a wrong password is refused.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Makes an account and signs it in. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        currentUser = new FirebaseUser(password);
        accounts.put(email, currentUser);
        return Tasks.forResult(new AuthResult());
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null || !user.password.equals(password)) {
            return Tasks.forException(new Exception("Email ou palavra-passe inválidos"));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult());
    }
}
