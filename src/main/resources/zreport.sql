-- 内置H2数据库的示例表：CRUD服务notes、notes_add和示例页面使用
create table if not exists notes(id int primary key, text varchar(200), parent int);
