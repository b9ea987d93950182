-- The rows that the shipped settings (cbs.conf) name: commands and their replies, the store and
-- its short code, the limit profiles and the blacklist.
insert into cb_sms_command (cmd_id, cmd_code, cmd_type, cmd_msg_content, cmd_regex) values
(1, 'HELP', 'I', 'Send 5M for a 5M spending limit, HUY 5M to end it, HM for a 10M limit, CHAN to get no more SMS.', '^HELP$'),
(2, 'SYNTAX_ERROR', 'O', 'Wrong syntax. Send HELP to 9191 for help.', null),
(3, '5M', 'I', null, '^5M$'),
(4, '5M_OK', 'O', 'Your spending limit is now 5M.', null),
(5, '5M_FAIL', 'O', 'Your spending limit could not be set.', null),
(6, 'HUY5M', 'I', null, '^HUY ?5M$'),
(7, 'HUY5M_OK', 'O', 'Your 5M spending limit has ended.', null),
(8, 'HUY5M_FAIL', 'O', 'Your 5M spending limit could not be ended.', null),
(9, 'HM', 'I', null, '^HM$'),
(10, 'HM_OK', 'O', 'Your spending limit is now 10M.', null),
(11, 'HM_REG', 'O', 'Your spending limit is 10M already.', null),
(12, 'HM_FAIL', 'O', 'Your spending limit could not be changed.', null),
(13, 'HM_NT', 'O', 'The 10M limit is for postpaid subscribers.', null),
(14, 'CHAN', 'I', null, '^CHAN$'),
(15, 'CHAN_OK', 'O', 'You will get no more SMS from this service.', null),
(16, 'CHAN_FAIL', 'O', 'Your request could not be done.', null),
(17, 'CBS', 'I', null, '^CBS .+');

insert into cb_store (id, store_code) values (1, 'CBS');
insert into cb_store_attr (store_id, name, value) values (1, 'shortcode', '9191');
insert into cb_limit_profile (id, code) values (1, '5M'), (2, '10M');
insert into cb_list (list_id, list_name) values (1, 'BLACKLIST');
