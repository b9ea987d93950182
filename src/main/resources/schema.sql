-- Database of the CBS back end: every table, column and sequence that the SQL in src/main/java
-- names. Written for Oracle and run here on H2 in Oracle mode (MODE=Oracle).

-- SMS commands: type I (incoming, matched by cmd_regex) and type O (reply texts)
create table cb_sms_command (
    cmd_id number(10) primary key,
    cmd_code varchar2(50) not null,
    cmd_type varchar2(1) not null,
    cmd_msg_content varchar2(1000),
    cmd_param_count number(3) default 0,
    description varchar2(500),
    cmd_regex varchar2(500),
    status number(1) default 1
);

-- Incoming SMS waiting for their handler. H2 has no ROWID pseudo-column: this column stands in
-- for it in the mark updates.
create table cb_mo_queue (
    id number(20) primary key,
    isdn varchar2(20),
    type varchar2(10),
    store_code varchar2(50),
    content varchar2(1000),
    trans_id varchar2(50),
    receive_time date,
    address varchar2(20),
    mark varchar2(50),
    cmd_code varchar2(50),
    rowid number(20) generated always as (id)
);

create table cb_mo_history (
    isdn varchar2(20),
    store_code varchar2(50),
    content varchar2(1000),
    command_id number(10),
    request_time date,
    source varchar2(50),
    status number(1),
    request_id number(20)
);

-- Replies waiting to be sent: status 0 waits, 1 is handed to the sender
create table cb_mt_queue (
    id number(20) primary key,
    isdn varchar2(20),
    content varchar2(1000),
    store_code varchar2(50),
    retries number(3),
    sent_time date,
    channel_type varchar2(10),
    command_id number(10),
    status number(1) default 0
);

create table cb_mt_history (
    issue_time date,
    isdn varchar2(20),
    content varchar2(1000),
    store_code varchar2(50),
    retried number(3),
    channel_type varchar2(10),
    queue_id number(20),
    command_id number(10)
);

create table cb_subscriber (
    id number(20) primary key,
    isdn varchar2(20) not null,
    sub_type varchar2(10),
    status number(1) default 1,
    vasgate_status varchar2(10)
);

create table cb_store (
    id number(10) primary key,
    store_code varchar2(50) not null unique
);

-- Store attributes; a store's short code is the row named 'shortcode'
create table cb_store_attr (
    store_id number(10) not null,
    name varchar2(50) not null,
    value varchar2(200)
);

create table cb_limit_profile (
    id number(10) primary key,
    code varchar2(50) not null unique
);

create table cb_sub_store (
    sub_id number(20) not null,
    store_id number(10) not null,
    reg_date date,
    limit_profile_id number(10)
);

create table cb_list (
    list_id number(10) primary key,
    list_name varchar2(100) not null unique
);

-- Members of a list: an ISDN stands once in a list. H2 names the unique index after the
-- constraint, so its duplicate-key message carries Oracle's code, which HandleBlacklistSms reads.
create table cb_item_isdn (
    isdn varchar2(20) not null,
    reason varchar2(500),
    issue_time date,
    list_id number(10) not null,
    store_id number(10),
    constraint "ORA-00001" unique (list_id, isdn)
);

create table dsp_sms_command (
    cmd_id number(10) primary key,
    cmd_code varchar2(50) not null,
    cmd_type varchar2(1) not null,
    cmd_msg_content varchar2(1000),
    cmd_regex varchar2(500),
    status number(1) default 1
);

create table dsp_mt_queue (
    id number(20) primary key,
    request_id varchar2(50),
    isdn varchar2(20),
    content varchar2(1000),
    shortcode varchar2(20),
    retries number(3),
    process_time date,
    status number(1)
);

create table dsp_mo_queue (
    request_id varchar2(50)
);

create table dsp_mo_history (
    request_id varchar2(50),
    isdn varchar2(20),
    type varchar2(10),
    content varchar2(1000),
    received_time date,
    shortcode varchar2(20),
    retries number(3),
    description varchar2(500)
);

create sequence seq_mt_queue;
create sequence seq_mo_queue;
create sequence dsp_mt_queue_seq;
