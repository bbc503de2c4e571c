package chat.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class UserInfo {
    private int userId;
    private String nick;
    private boolean authFlag;
}
